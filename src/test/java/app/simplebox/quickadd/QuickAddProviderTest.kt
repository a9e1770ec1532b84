/*
 * Drives QuickAddProvider's insert as a chosen uid and package by installing packages with chosen
 * signing certificates into Robolectric's package manager, then reads the resulting rows straight
 * from QuickAddDatabase. The tests cover accepted inserts and duplicate ids, refusal of callers
 * with the wrong package name or certificates, refusal of malformed items, and the unsupported
 * query, update and delete calls.
 */
package app.simplebox.quickadd

import android.content.AttributionSource
import android.content.ContentValues
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.Signature
import android.content.pm.SigningInfo
import android.net.Uri
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBinder

@RunWith(RobolectricTestRunner::class)
class QuickAddProviderTest {

    private val context = RuntimeEnvironment.getApplication()
    private val provider = Robolectric.buildContentProvider(QuickAddProvider::class.java).create().get()

    /**
     * Registers the package under the uid and maps the uid back to it, which is what
     * SignatureCheck looks up through getPackagesForUid.
     */
    private fun install(pkg: String, uid: Int, vararg certs: String) {
        val pm = shadowOf(context.packageManager)
        pm.installPackage(PackageInfo().apply {
            packageName = pkg
            applicationInfo = ApplicationInfo().also { it.packageName = pkg; it.uid = uid }
            // Each cert string becomes one Signature, so the count of strings passed is the count
            // of signers the provider sees.
            signingInfo = SigningInfo().also { shadowOf(it).setSignatures(certs.map(::Signature).toTypedArray()) }
        })
        pm.setPackagesForUid(uid, pkg)
    }

    private fun insertAs(pkg: String, uid: Int, item: String?, path: String = "items"): Uri? {
        // Sets the binder calling uid, so the provider sees this uid as its caller.
        ShadowBinder.setCallingUid(uid)
        // Goes through the provider's binder interface with an AttributionSource naming the
        // package; the plain contentResolver path in strangersAreRefused gives neither.
        return provider.iContentProvider.insert(AttributionSource(uid, pkg, null),
            Uri.parse("content://app.simplebox.quickadd/$path"), ContentValues().apply { put("item", item) }, null)
    }

    private fun launcherInsert(item: String?, path: String = "items"): Uri? {
        // Reinstalls the launcher at uid 10_001 on every call, so each test can use it without
        // setup.
        install(LAUNCHER, 10_001, PINNED_CERT)
        return insertAs(LAUNCHER, 10_001, item, path)
    }

    /**
     * The version is spliced in unquoted, so "1.5" or "2" reach the provider as JSON numbers.
     */
    private fun note(id: String, title: String = "Milk", v: String = "1") =
        """{"v":$v,"kind":"note","id":"$id","title":"$title"}"""

    /**
     * Reads the table directly because the provider's query throws.
     */
    private fun rows(id: String): List<Pair<String, Long>> =
        QuickAddDatabase.instance(context).readableDatabase
            .rawQuery("SELECT payload, received_at FROM items WHERE id = ?", arrayOf(id))
            .use { c -> List(c.count) { c.moveToPosition(it); c.getString(0) to c.getLong(1) } }

    private fun refusal(type: Class<out Throwable>, call: () -> Unit): String? = assertThrows(type, call).message

    @Test
    fun launcherAddsItems() {
        val before = System.currentTimeMillis()
        assertEquals("$ITEMS/a1", launcherInsert(note("a1")).toString())
        assertEquals("$ITEMS/a2", launcherInsert(note("a2", "Eggs")).toString())
        assertEquals(listOf(note("a1")), rows("a1").map { it.first })
        assertEquals(listOf(note("a2", "Eggs")), rows("a2").map { it.first })
        // received_at is in milliseconds of wall-clock time, taken between the start of the test
        // and now.
        assertEquals(true, rows("a1")[0].second in before..System.currentTimeMillis())

        // A repeated id still returns that id's URI, but the stored payload stays the first one,
        // as the CONFLICT_IGNORE insert keeps it.
        assertEquals("$ITEMS/a1", launcherInsert(note("a1", "Bread")).toString())
        assertEquals(listOf(note("a1")), rows("a1").map { it.first })

        // A package named after the launcher with a ".debug" suffix and the pinned certificate is
        // accepted as well.
        install("$LAUNCHER.debug", 10_002, PINNED_CERT)
        assertEquals("$ITEMS/a3", insertAs("$LAUNCHER.debug", 10_002, note("a3")).toString())
    }

    @Test
    fun strangersAreRefused() {
        assertEquals("Unknown caller", refusal(SecurityException::class.java) {
            context.contentResolver.insert(Uri.parse(ITEMS), ContentValues().apply { put("item", note("s0")) })
        })

        // The pinned certificate alone is not enough: "app.simplebox.launcherx" fails the
        // package-name check.
        install("${LAUNCHER}x", 10_003, PINNED_CERT)
        assertEquals("Only the Simplebox launcher can add here",
            refusal(SecurityException::class.java) { insertAs("${LAUNCHER}x", 10_003, note("s1")) })

        install(LAUNCHER, 10_004, OTHER_CERT)
        assertEquals("Not the Simplebox launcher",
            refusal(SecurityException::class.java) { insertAs(LAUNCHER, 10_004, note("s2")) })

        // Two signers fail even with the pinned one among them, since SignatureCheck needs exactly
        // one.
        install(LAUNCHER, 10_005, PINNED_CERT, OTHER_CERT)
        assertEquals("Not the Simplebox launcher",
            refusal(SecurityException::class.java) { insertAs(LAUNCHER, 10_005, note("s3")) })
        // A refused insert leaves no row behind.
        assertEquals(0, rows("s3").size)
    }

    @Test
    fun badItemsAreRefused() {
        // The 32,000-character title fails as "Item too long", not "No title", so the size check
        // comes before the item is parsed. A 65-character id and a 501-character title fail their
        // field checks.
        val cases = listOf(
            Triple("other", note("b1"), "Unsupported URI"),
            Triple("items", null, "No item"),
            Triple("items", note("b2", "x".repeat(32_000)), "Item too long"),
            Triple("items", "not json", "Not an item"),
            Triple("items", note("b3", v = "2"), "needsUpdate"),
            Triple("items", """{"kind":"note","id":"b4","title":"Milk"}""", "Invalid item version"),
            Triple("items", note("b5", v = "1.5"), "Invalid item version"),
            Triple("items", """{"v":1,"kind":"task","id":"b6","title":"Milk"}""", "This app takes notes"),
            Triple("items", """{"v":1,"kind":"note","id":42,"title":"Milk"}""", "No id"),
            Triple("items", note("b".repeat(65)), "No id"),
            Triple("items", note("b7", " "), "No title"),
            Triple("items", note("b8", "x".repeat(501)), "No title"),
        )
        for ((path, item, message) in cases) {
            assertEquals(message, refusal(IllegalArgumentException::class.java) { launcherInsert(item, path) })
        }
    }

    @Test
    fun versionOneMayBeWrittenAsOnePointZero() {
        // Together with the 1.5 case, this shows the version is compared as a number equal to 1,
        // not as text.
        assertEquals("$ITEMS/c1", launcherInsert(note("c1", v = "1.0")).toString())
    }

    @Test
    fun queryUpdateAndDeleteThrow() {
        val uri = Uri.parse(ITEMS)
        // These call the provider object directly, so no caller check is involved.
        assertThrows(UnsupportedOperationException::class.java) { provider.query(uri, null, null, null, null) }
        assertThrows(UnsupportedOperationException::class.java) { provider.update(uri, ContentValues(), null, null) }
        assertThrows(UnsupportedOperationException::class.java) { provider.delete(uri, null, null) }
    }

    private companion object {
        const val ITEMS = "content://app.simplebox.quickadd/items"
        const val LAUNCHER = "app.simplebox.launcher"
        // stand-in launcher certificate; the manifest pins its SHA-256 digest
        const val PINNED_CERT = "5a5a0001"
        const val OTHER_CERT = "5a5a0002"
    }
}
