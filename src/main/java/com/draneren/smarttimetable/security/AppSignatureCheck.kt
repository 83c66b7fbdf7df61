package com.draneren.smarttimetable.security

import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import java.security.MessageDigest

/**
 * Verifies the APK's signing-certificate fingerprint against the release key's
 * SHA-256 pin.
 */
object AppSignatureCheck {

    /** SHA-256 of the release signing certificate. */
    val EXPECTED_CERT_SHA256: Set<String> = setOf(
        "bdf2e06ce42f6f1f49c58abf61897af533067cb3ab7fc0f49a831d6042491f86"
    )

    /**
     * UNREADABLE is kept apart from MISMATCH; it means no signer digest could be obtained at all.
     */
    enum class Result { MATCH, MISMATCH, UNREADABLE }

    fun check(context: Context): Result = evaluate(signerDigests(context))

    /** Pure policy over already-computed digests, independent of PackageManager. */
    internal fun evaluate(observedSha256: List<String>): Result =
        when {
            // An empty list is checked first, so a package whose signers could not be read never
            // reaches the pin comparison.
            observedSha256.isEmpty() -> Result.UNREADABLE
            // One matching signer is enough; digests are lowercased to match the lowercase hex
            // pin.
            observedSha256.any { it.lowercase() in EXPECTED_CERT_SHA256 } -> Result.MATCH
            else -> Result.MISMATCH
        }

    private fun signerDigests(context: Context): List<String> {
        return try {
            val pm = context.packageManager
            val signatures =
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    val info =
                        pm
                            .getPackageInfo(context.packageName, PackageManager.GET_SIGNING_CERTIFICATES)
                            .signingInfo ?: return emptyList()
                    // Multi-signer APKs expose their signers directly; single signers
                    // are read through the certificate history.
                    if (info.hasMultipleSigners()) info.apkContentsSigners else info.signingCertificateHistory
                } else {
                    @Suppress("DEPRECATION")
                    pm.getPackageInfo(context.packageName, PackageManager.GET_SIGNATURES).signatures
                } ?: emptyArray()
            signatures.map { sha256Hex(it.toByteArray()) }
        } catch (_: Throwable) {
            // Any failure, not only Exception, yields no digests and thus UNREADABLE.
            emptyList()
        }
    }

    /**
     * "%02x" keeps leading zeros, e.g. byte 0x0a becomes "0a", so every digest is exactly 64
     * characters.
     */
    private fun sha256Hex(bytes: ByteArray): String =
        MessageDigest
            .getInstance("SHA-256")
            .digest(bytes)
            .joinToString("") { "%02x".format(it) }
}
