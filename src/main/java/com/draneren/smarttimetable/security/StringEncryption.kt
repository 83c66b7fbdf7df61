package com.draneren.smarttimetable.security

import android.util.Log
import java.util.Base64
import javax.crypto.Cipher
import javax.crypto.spec.SecretKeySpec

/**
 * Simple string-level encryption for user-sensitive data in lightweight scenarios.
 * Uses a fixed app-specific key for AES encryption.
 *
 * Note: For highly sensitive data, use Android Keystore-backed encryption instead.
 * This is suitable for protecting cached data from casual inspection.
 */
object StringEncryption {

    /**
     * App-specific encryption key; its UTF-8 bytes are padded or truncated to 16 bytes.
     * Fixed value ensures consistent encryption/decryption across app lifecycles.
     */
    private const val SECRET_KEY = "PLACEHOLDER_SECRET_KEY"

    /**
     * Encrypt a plain-text string.
     * @param plainText The string to encrypt
     * @return Base64-encoded encrypted string, or original string if encryption fails
     */
    fun encrypt(plainText: String): String {
        // Any failure returns the input unchanged, so the result alone does not tell ciphertext
        // from plaintext.
        return try {
            // "AES" without mode or padding takes the provider's default transformation; encrypt
            // and decrypt must use the same string.
            val cipher = Cipher.getInstance("AES")
            val keyBytes = SECRET_KEY.toByteArray(Charsets.UTF_8)
            // Encrypt and decrypt must derive the same 16 bytes, giving a 128-bit AES key.
            val truncatedKey = keyBytes.copyOf(16)
            val keySpec = SecretKeySpec(truncatedKey, 0, 16, "AES")
            cipher.init(Cipher.ENCRYPT_MODE, keySpec)

            val encryptedBytes = cipher.doFinal(plainText.toByteArray(Charsets.UTF_8))
            // Standard Base64 alphabet with padding; decrypt must use the matching
            // java.util.Base64 decoder.
            Base64.getEncoder().encodeToString(encryptedBytes)
        } catch (e: Exception) {
            Log.w("StringEncryption", "Encryption failed: ${e.message}")
            plainText // Return original if encryption fails
        }
    }

    /**
     * Decrypt a Base64-encoded encrypted string.
     * @param encryptedText The Base64-encoded encrypted string
     * @return Decrypted plain-text string, or original string if decryption fails
     */
    fun decrypt(encryptedText: String): String {
        return try {
            val cipher = Cipher.getInstance("AES")
            val keyBytes = SECRET_KEY.toByteArray(Charsets.UTF_8)
            val truncatedKey = keyBytes.copyOf(16)
            val keySpec = SecretKeySpec(truncatedKey, 0, 16, "AES")
            cipher.init(Cipher.DECRYPT_MODE, keySpec)

            // Input that is not valid Base64 throws here and is returned unchanged by the catch.
            val decodedBytes = Base64.getDecoder().decode(encryptedText)
            val decrypted = cipher.doFinal(decodedBytes)
            String(decrypted, Charsets.UTF_8)
        } catch (e: Exception) {
            Log.w("StringEncryption", "Decryption failed: ${e.message}")
            encryptedText // Return original if decryption fails
        }
    }
}
