package nl.solvitec.persistence

import java.io.FilterInputStream
import java.io.InputStream
import javax.crypto.Cipher
import javax.crypto.CipherInputStream

/**
 * Reads what EncryptingOutputStream wrote with the same key; with a null key the bytes pass
 * through unchanged. A wrong key fails the GCM tag check, so reading throws instead of giving data.
 */
class DecryptingInputStream(input: InputStream, key: String?) : FilterInputStream(input) {

    init {
        if (key != null) {
            val iv = input.readNBytes(EncryptingOutputStream.IV_LENGTH)
            this.`in` = CipherInputStream(input, EncryptingOutputStream.cipher(Cipher.DECRYPT_MODE, key, iv))
        }
    }
}
