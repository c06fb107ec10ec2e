/*
 * Checks the text output. It covers the transaction log's lines for a snapshot followed by a
 * transaction, and Datastore.printStatus captured from System.out. It also covers the Logger's
 * level filter and printers. Logger settings are global, so they are put back after every test.
 */
package nl.solvitec.persistence

import org.junit.jupiter.api.io.TempDir
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.PrintStream
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

class OutputTest {

    @TempDir
    lateinit var dir: File

    /**
     * Logger level and printers are shared by all tests; resetting them keeps one test's printers
     * and level out of the next.
     */
    @AfterTest
    fun resetLogger() {
        Logger.level = LogLevel.DEBUG
        Logger.debugPrinter = ::println
        Logger.infoPrinter = ::println
        Logger.warnPrinter = ::println
        Logger.errorPrinter = { System.err.println(it) }
    }

    @Test
    fun `the transaction log lists the snapshot's classes and each later transaction`() {
        val persistent = Persistent(dir)
        persistent.transaction { it.store(Person("Ann")) }
        persistent.snapshot()
        persistent.transaction { it.store(Person("Bob")) }

        val lines = mutableListOf<String>()
        TransactionLog(dir).showTransactions { lines += it }
        // The files are transaction-1.trn (Ann), snapshot 2 and transaction-3.trn (Bob). The log
        // starts at the snapshot, so Ann shows only in the class count 1. Bob is listed with id 2
        // and version 0.
        assertEquals(listOf("Last snapshot: ${File(dir, "transaction-2.snp")}", "Snapshot:", "[1]  2", "Data:", "\tClasses:",
            "\t\t- class nl.solvitec.persistence.Person: 1", "Transactions:", "\t[3]",
            "\t\t- Action(type=STORE, obj=Person(name=Bob, city=null, id=2, version=0))"), lines)
    }

    @Test
    fun `printStatus prints each class with its count and each index with its size`() {
        val persistent = Persistent(dir, indexes = arrayOf(Index(Person::class.java, "city") { it.city }))
        persistent.transaction { it.store(Person("Ann", "Delft")); it.store(Person("Bob", "Delft")) }

        val out = ByteArrayOutputStream()
        val standardOut = System.out
        // printStatus writes to System.out, so it is swapped for a buffer and restored in finally
        // even if printing throws.
        System.setOut(PrintStream(out))
        try {
            persistent.datastore.printStatus()
        } finally {
            System.setOut(standardOut)
        }
        // One class holding 2 persons; the city index has 1 key, Delft, holding both ids. dropLast
        // drops the empty string after the final line break.
        assertEquals(listOf("Datastore(directory=$dir, classes=1, indexes=1)", "  Person: 2", "    city: 1"), out.toString().lines().dropLast(1))
    }

    @Test
    fun `the logger drops messages below its level and the datastore logs its times at debug`() {
        val lines = mutableListOf<String>()
        Logger.debugPrinter = { lines += it }
        Logger.infoPrinter = { lines += it }
        Logger.warnPrinter = { lines += "warn $it" }
        Logger.errorPrinter = { lines += "error $it" }

        // A fresh Persistent loads the empty folder and then snapshots, giving the two debug
        // timings in this order.
        Persistent(dir).snapshot()
        assertTrue(lines[0].startsWith("[DEBUG] - Loaded transactions in "))
        assertTrue(lines[1].startsWith("[DEBUG] - Snapshot in "))

        lines.clear()
        // At WARN, only warn and error pass; debug and info never reach their printers.
        Logger.level = LogLevel.WARN
        Logger.debug("debug")
        Logger.info("info")
        // The message is a format string: %d takes 90 and %% gives a literal percent sign.
        Logger.warn("%d%% full", 90)
        Logger.error("error")
        assertEquals(listOf("warn [WARN] - 90% full", "error [ERROR] - error"), lines)
    }
}
