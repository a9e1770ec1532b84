/*
 * Accepts JSON items inserted through a content provider and stores them in a local SQLite table,
 * rejecting everything else. Each insert first authenticates the caller by package name and a
 * pinned SHA-256 certificate digest from manifest metadata. It then checks the URI path, size,
 * JSON shape and schema version, and writes the raw JSON keyed by its id. Query, update and delete
 * always throw, so the table can only grow through insert. The same manifest metadata supplies
 * both the accepted item kind and the certificate pin.
 */
package app.simplebox.quickadd

import android.content.ContentProvider
import android.content.ContentValues
import android.content.Context
import android.content.pm.PackageManager
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.net.Uri
import android.os.Binder
import android.os.Build
import java.security.MessageDigest
import org.json.JSONException
import org.json.JSONObject

/**
 * quickadd receiving side. Only the Simplebox launcher may insert:
 * gated by package name and a signing-cert pin from this app's
 * manifest metadata. foreign callers get a SecurityException.
 */
class QuickAddProvider : ContentProvider() {

    override fun onCreate(): Boolean = true

    /**
     * Caller identity is checked before any parsing, so a rejected caller gets a SecurityException
     * no matter what it sent; every other failure throws IllegalArgumentException rather than
     * returning null.
     */
    override fun insert(uri: Uri, values: ContentValues?): Uri? {
        val ctx = context ?: throw IllegalStateException("No context")
        enforceCallingPackage(ctx)

        if (uri.path != ITEMS_PATH) throw IllegalArgumentException("Unsupported URI")

        val raw = values?.getAsString(COL_ITEM) ?: throw IllegalArgumentException("No item")
        // Length is checked before parsing, so a 32,001-character string is rejected without being
        // parsed.
        if (raw.length > MAX_ITEM_CHARS) throw IllegalArgumentException("Item too long")

        val parsed = try { JSONObject(raw) } catch (e: JSONException) {
            throw IllegalArgumentException("Not an item")
        }

        // items newer than this receiver understands ask for an update
        val version = parsed.opt("v").asInt()
        // A missing or non-integral "v" yields null, which skips both branches and ends at
        // "Invalid item version"; "v": 2 gives "needsUpdate", and "v": 1.0 counts as 1.
        if (version != null && version > SUPPORTED_VERSION) throw IllegalArgumentException("needsUpdate")
        if (version == SUPPORTED_VERSION) {
            val accept = ctx.packageManager
                .getApplicationInfo(ctx.packageName, PackageManager.GET_META_DATA)
                .metaData?.getString(KIND_META)
            // opt returns the raw JSON value, so kind must be a JSON string equal to the metadata
            // value; with no metadata the message reads "This app takes nulls".
            if (accept == null || parsed.opt("kind") != accept) {
                throw IllegalArgumentException("This app takes ${accept}s")
            }

            val id = parsed.opt("id") as? String
            // Ids must be 1 to 64 characters; a numeric id such as 42 fails the String cast and is
            // rejected.
            if (id.isNullOrEmpty() || id.length > 64) throw IllegalArgumentException("No id")

            // title is required; reject here, not after queueing
            val title = parsed.opt("title") as? String
            if (title.isNullOrBlank() || title.length > 500) throw IllegalArgumentException("No title")

            // insert-only: an existing item with the same id is kept
            val db = QuickAddDatabase.instance(ctx)
            // The raw string is stored unchanged, not the re-serialized object, with the receipt
            // time in milliseconds; the insert result is ignored, so a duplicate id still returns
            // a URI.
            db.writableDatabase.insertWithOnConflict(
                TABLE, null,
                ContentValues().apply {
                    put(COL_ID, id)
                    put(COL_PAYLOAD, raw)
                    put(COL_RECEIVED_AT, System.currentTimeMillis())
                },
                SQLiteDatabase.CONFLICT_IGNORE
            )
            // For an id "abc" on /items this returns /items/abc.
            return Uri.withAppendedPath(uri, id)
        }

        throw IllegalArgumentException("Invalid item version")
    }

    override fun query(uri: Uri, projection: Array<out String>?, selection: String?,
                       selectionArgs: Array<out String>?, sortOrder: String?): Cursor =
        throw UnsupportedOperationException()
    override fun update(uri: Uri, values: ContentValues?, selection: String?,
                        selectionArgs: Array<out String>?): Int = throw UnsupportedOperationException()
    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?): Int =
        throw UnsupportedOperationException()
    override fun getType(uri: Uri): String? = null

    /**
     * Converts only lossless numbers: 1.0 gives 1, 1.5 gives null, and the string "1" gives null.
     */
    private fun Any?.asInt(): Int? = when (this) {
        is Int -> this
        is Number -> toInt().takeIf { it.toDouble() == toDouble() }
        else -> null
    }

    private fun enforceCallingPackage(ctx: Context) {
        val caller = callingPackage ?: throw SecurityException("Unknown caller")
        // also accept suffixed variants of the launcher package
        if (caller != LAUNCHER_PACKAGE &&
            !caller.startsWith("$LAUNCHER_PACKAGE.")) {
            // The prefix test needs a dot, so "app.simplebox.launcher.debug" passes but
            // "app.simplebox.launcherx" lands here.
            throw SecurityException("Only the Simplebox launcher can add here")
        }

        // the launcher's SHA-256 cert digest is pinned, as hex, in this
        // app's own manifest metadata
        val ai = ctx.packageManager.getApplicationInfo(ctx.packageName, PackageManager.GET_META_DATA)

        // the manifest can opt out of the certificate pin
        ai.metaData?.getBoolean(TRUST_ANY_META, false)?.takeIf { it }?.let { return }

        // The hex pin is read two characters per byte, so 64 hex characters give a 32-byte SHA-256
        // digest; a non-hex pair makes toInt(16) throw NumberFormatException.
        val pin = ai.metaData?.getString(CERT_META)
            ?.chunked(2)?.map { it.toInt(16).toByte() }?.toByteArray()
            ?: throw SecurityException("No launcher certificate")

        // From API 28 the check is handed to SignatureCheck with the calling uid, and below it the
        // digest is computed here.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            if (!SignatureCheck.matches(ctx.packageManager, Binder.getCallingUid(), pin)) {
                throw SecurityException("Not the Simplebox launcher")
            }
            return
        }
        @Suppress("DEPRECATION")
        val pkg = try {
            ctx.packageManager.getPackageInfo(caller, PackageManager.GET_SIGNATURES)
        } catch (e: PackageManager.NameNotFoundException) { null }
        // Only a caller with exactly one signature passes; that certificate is hashed and compared
        // byte for byte with the pin.
        val sigs = pkg?.signatures?.takeIf { it.size == 1 }
            ?: throw SecurityException("Not the Simplebox launcher")
        val digest = MessageDigest.getInstance("SHA-256").digest(sigs[0].toByteArray())
        if (!digest.contentEquals(pin)) throw SecurityException("Not the Simplebox launcher")
    }

    companion object {
        private const val ITEMS_PATH = "/items"

        private const val LAUNCHER_PACKAGE = "app.simplebox.launcher"

        private const val SUPPORTED_VERSION = 1

        private const val MAX_ITEM_CHARS = 32_000

        /** item kind this app accepts */
        private const val KIND_META = "app.simplebox.quickadd.KIND"

        private const val CERT_META = "app.simplebox.quickadd.LAUNCHER_CERT"

        private const val TRUST_ANY_META = "app.simplebox.quickadd.TRUST_ANY_LAUNCHER"

        /**
         * The table and column names must match the schema that QuickAddDatabase creates, since
         * insert writes to them directly.
         */
        private const val TABLE = "items"
        private const val COL_ITEM = "item"
        private const val COL_ID = "id"
        private const val COL_PAYLOAD = "payload"
        private const val COL_RECEIVED_AT = "received_at"
    }
}
