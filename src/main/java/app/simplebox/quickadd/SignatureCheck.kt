package app.simplebox.quickadd

import android.content.pm.PackageManager
import java.security.MessageDigest

/**
 * The launcher's certificate check from API 28: a package of the uid must be signed by exactly one
 * current certificate whose SHA-256 digest equals the pin byte for byte.
 */
object SignatureCheck {

    fun matches(pm: PackageManager, uid: Int, pin: ByteArray): Boolean =
        pm.getPackagesForUid(uid).orEmpty().any { name ->
            val info = try {
                pm.getPackageInfo(name, PackageManager.GET_SIGNING_CERTIFICATES).signingInfo
            } catch (e: PackageManager.NameNotFoundException) { null }
            val sigs = info?.apkContentsSigners?.takeIf { it.size == 1 }
            sigs != null && MessageDigest.getInstance("SHA-256").digest(sigs[0].toByteArray()).contentEquals(pin)
        }
}
