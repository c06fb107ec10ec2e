/*
 * Checks that keys control reading. A transaction written under a key shows neither the
 * serialization header nor a class name, and it loads only with that key. A snapshot then rewrites
 * the data under a new key, and the transaction log reads it.
 */
package nl.solvitec.persistence

import org.junit.jupiter.api.io.TempDir
import java.io.File
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFails
import kotlin.test.assertFalse
import kotlin.test.assertTrue

class EncryptionTest {

    @TempDir
    lateinit var dir: File

    private fun names(persistent: Persistent) = persistent.query { it.all<Person>().map { person -> person.name } }

    @Test
    fun `encrypted files are read with their key only, and keys change through a snapshot`() {
        Persistent(dir, encryptionKey = "k").transaction { it.store(Person("Ann")); it.store(Person("Bob")) }
        val bytes = File(dir, "transaction-1.trn").readBytes()
        // 0xac 0xed opens every Java serialization stream; an encrypted file starts with its
        // random IV instead.
        assertFalse(bytes[0] == 0xac.toByte() && bytes[1] == 0xed.toByte())
        assertFalse(String(bytes, Charsets.ISO_8859_1).contains("Person"))

        assertEquals(listOf("Ann", "Bob"), names(Persistent(dir, decryptionKey = "k")))
        assertFails { Persistent(dir, decryptionKey = "wrong") }
        // Without a decryption key, the encrypted bytes are read as plain serialization and fail.
        assertFails { Persistent(dir) }

        // Reading with k and writing with k2 puts snapshot 2 under k2. removeOldFiles then deletes
        // transaction 1, the only file under k, so k2 alone opens the folder.
        val changing = Persistent(dir, decryptionKey = "k", encryptionKey = "k2")
        changing.snapshot()
        changing.removeOldFiles()
        assertEquals(listOf("Ann", "Bob"), names(Persistent(dir, decryptionKey = "k2")))

        val lines = mutableListOf<String>()
        TransactionLog(dir, "k2").showTransactions { lines += it }
        assertTrue(lines.contains("\t\t- class nl.solvitec.persistence.Person: 2"))
    }
}
