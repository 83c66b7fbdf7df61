/*
 * Computes a file's SHA-256 digest as lowercase hex and checks it against an expected hash. verify
 * first checks the expected value's format, then streams the file through compute and compares the
 * two.
 */
package com.draneren.smarttimetable.update

import java.io.File
import java.io.FileInputStream
import java.security.MessageDigest

/**
 * Pure SHA-256 file verifier.
 */
object SHA256Verifier {
    /**
     * Exactly 64 hex digits, which is the length of a 32-byte digest written in hex.
     */
    private val SHA256_HEX = Regex("^[0-9a-fA-F]{64}$")

    fun isValidHash(expectedHash: String?): Boolean = expectedHash?.trim()?.matches(SHA256_HEX) == true

    /** Returns true only for a case-insensitive match against a valid SHA-256 digest; absent/invalid hashes fail closed. */
    fun verify(file: File, expectedHash: String?): Boolean {
        if (!isValidHash(expectedHash)) return false
        return try {
            // compute emits lowercase hex, so ignoreCase lets an uppercase expected hash match.
            compute(file).equals(expectedHash!!.trim(), ignoreCase = true)
        } catch (_: Exception) {
            false
        }
    }

    fun compute(file: File): String {
        val digest = MessageDigest.getInstance("SHA-256")
        FileInputStream(file).use { input ->
            val buffer = ByteArray(8192)
            while (true) {
                val bytesRead = input.read(buffer)
                if (bytesRead == -1) break
                digest.update(buffer, 0, bytesRead)
            }
        }

        val hex = "0123456789abcdef"
        return StringBuilder(64).apply {
            // Each byte becomes two hex digits. Masking with 0xff turns a negative byte such as -1
            // into 255, giving "ff", and 171 splits into 10 and 11, giving "ab".
            digest.digest().forEach { byte ->
                val value = byte.toInt() and 0xff
                append(hex[value ushr 4])
                append(hex[value and 0x0f])
            }
        }.toString()
    }
}
