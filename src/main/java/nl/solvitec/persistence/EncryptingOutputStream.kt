package nl.solvitec.persistence

import java.io.FilterOutputStream
import java.io.OutputStream
import java.security.MessageDigest
import java.security.SecureRandom
import javax.crypto.Cipher
import javax.crypto.CipherOutputStream
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * With a null key the bytes pass through unchanged. With a key they are encrypted with AES/GCM,
 * under the SHA-256 of the key's UTF-8 bytes, behind a random IV; closing finishes the cipher and
 * closes the underlying stream.
 */
class EncryptingOutputStream(out: OutputStream, key: String?) : FilterOutputStream(out) {

    init {
        if (key != null) {
            val iv = ByteArray(IV_LENGTH).also { SecureRandom().nextBytes(it) }
            out.write(iv)
            this.out = CipherOutputStream(out, cipher(Cipher.ENCRYPT_MODE, key, iv))
        }
    }

    /**
     * Bulk writes go to the underlying stream in bulk, not byte by byte as FilterOutputStream does.
     */
    override fun write(b: ByteArray, off: Int, len: Int) {
        out.write(b, off, len)
    }

    companion object {
        internal const val IV_LENGTH = 12

        internal fun cipher(mode: Int, key: String, iv: ByteArray): Cipher {
            val secret = SecretKeySpec(MessageDigest.getInstance("SHA-256").digest(key.toByteArray(Charsets.UTF_8)), "AES")
            return Cipher.getInstance("AES/GCM/NoPadding").apply { init(mode, secret, GCMParameterSpec(128, iv)) }
        }
    }
}
