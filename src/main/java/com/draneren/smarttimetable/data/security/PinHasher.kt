package com.draneren.smarttimetable.data.security

import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Base64
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.PBEKeySpec

/**
 * Salted, slow hash of the parent PIN (PBKDF2-HMAC-SHA256 from the JDK).
 *
 * A record is stored as `pbkdf2-sha256$<iterations>$<salt>$<hash>` (Base64,
 * no padding), so the cost can be raised later: [needsRehash] flags records
 * made with fewer iterations, and legacy records. A legacy record is the bare
 * SHA-256 hex digest that older builds kept in plain SharedPreferences (see
 * [PinCredentialStore.adoptLegacyHash]); it still verifies once, and the caller
 * rewrites it on success.
 */
object PinHasher {

    private const val SCHEME = "pbkdf2-sha256"
    private const val SEPARATOR = "$"
    private const val ALGORITHM = "PBKDF2WithHmacSHA256"
    /**
     * Raising this makes needsRehash flag every stored record with fewer rounds; lowering it never
     * rehashes stronger records.
     */
    private const val ITERATIONS = 120_000
    private const val SALT_BYTES = 16
    private const val HASH_BITS = 256

    private val random = SecureRandom()
    private val encoder = Base64.getEncoder().withoutPadding()
    /**
     * The decoder also accepts the unpadded text that encoder writes, so records read back as
     * written.
     */
    private val decoder = Base64.getDecoder()

    /** One hashed PIN; [encode] gives the stored record. */
    class PinHash(val iterations: Int, val salt: ByteArray, val hash: ByteArray) {
        fun encode(): String =
            listOf(SCHEME, iterations.toString(), encoder.encodeToString(salt), encoder.encodeToString(hash))
                .joinToString(SEPARATOR)
    }

    /** Hashes [pin] with a fresh random salt. */
    fun hash(pin: String): PinHash {
        val salt = ByteArray(SALT_BYTES).also(random::nextBytes)
        return PinHash(ITERATIONS, salt, derive(pin, salt, ITERATIONS))
    }

    /** True when [pin] matches [storedRecord]; an unreadable record never matches. */
    fun verify(pin: String, storedRecord: String): Boolean {
        // The legacy form is tried first. A PBKDF2 record holds letters and '$' outside hex, so it
        // never passes as 64 hex digits.
        val legacy = legacyDigest(storedRecord)
        if (legacy != null) {
            // isEqual compares whole arrays, and arrays of unequal length never match.
            return MessageDigest.isEqual(legacy, sha256(pin))
        }
        val parsed = parse(storedRecord) ?: return false
        return MessageDigest.isEqual(parsed.hash, derive(pin, parsed.salt, parsed.iterations))
    }

    /** True for legacy records and records weaker than the current cost. */
    fun needsRehash(storedRecord: String): Boolean {
        if (legacyDigest(storedRecord) != null) return true
        // A record that cannot be read is flagged as well.
        val parsed = parse(storedRecord) ?: return true
        return parsed.iterations < ITERATIONS
    }

    private fun parse(record: String): PinHash? {
        val parts = record.split(SEPARATOR)
        // Exactly four fields. Base64 never produces '$', so salt and hash cannot split the record
        // further.
        if (parts.size != 4 || parts[0] != SCHEME) return null
        // A zero, negative or non-numeric count makes the record unreadable rather than reaching
        // PBEKeySpec.
        val iterations = parts[1].toIntOrNull()?.takeIf { it > 0 } ?: return null
        return runCatching {
            PinHash(iterations, decoder.decode(parts[2]), decoder.decode(parts[3]))
        }.getOrNull()?.takeIf { it.salt.isNotEmpty() && it.hash.isNotEmpty() }
    }

    /** The digest bytes of a legacy 64-hex-digit SHA-256 record, else null. */
    private fun legacyDigest(record: String): ByteArray? {
        val hex = record.trim()
        if (hex.length != 64 || !hex.all { it.isDigit() || it.lowercaseChar() in 'a'..'f' }) return null
        // Two hex digits make one byte. For example "ff" is 255, stored as the signed byte -1, and
        // the 64 digits fill the 32-byte SHA-256 digest.
        return ByteArray(32) { i -> hex.substring(i * 2, i * 2 + 2).toInt(16).toByte() }
    }

    private fun sha256(pin: String): ByteArray =
        MessageDigest.getInstance("SHA-256").digest(pin.toByteArray(Charsets.UTF_8))

    private fun derive(pin: String, salt: ByteArray, iterations: Int): ByteArray {
        // The key length is given in bits, so 256 yields a 32-byte hash.
        val spec = PBEKeySpec(pin.toCharArray(), salt, iterations, HASH_BITS)
        return try {
            SecretKeyFactory.getInstance(ALGORITHM).generateSecret(spec).encoded
        } finally {
            // Wipes the spec's copy of the PIN characters even when derivation throws.
            spec.clearPassword()
        }
    }
}
