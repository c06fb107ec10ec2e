/*
 * Drives Persistent through its file lifecycle. Each commit becomes transaction-N.trn, reopening
 * replays the files in numeric order, and snapshot with removeOldFiles shrinks the folder. Ids,
 * versions, nested and failing transactions and optimistic locking are checked on the way. Reads
 * return copies, so editing a result changes nothing until it is stored.
 */
package nl.solvitec.persistence

import org.junit.jupiter.api.io.TempDir
import java.io.File
import java.io.IOException
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertNull
import kotlin.test.assertSame
import kotlin.test.assertTrue

class PersistentTest {

    @TempDir
    lateinit var dir: File

    private fun names(persons: List<Person>) = persons.map { it.name }

    /**
     * Sorted by name; these assertions use only one-digit numbers, where name order equals numeric
     * order.
     */
    private fun files() = dir.list()!!.sorted()

    @Test
    fun `reopening replays the transactions and goes on with ids and file numbers`() {
        Persistent(dir).transaction { it.store(Person("Ann")) }
        Persistent(dir).transaction { it.store(Person("Bob")) }

        val reopened = Persistent(dir)
        reopened.transaction { it.store(Person("Cas")) }
        assertEquals(listOf("Ann", "Bob", "Cas"), reopened.query { names(it.all<Person>()) })
        assertEquals(listOf(1L, 2L, 3L), reopened.query { it.all<Person>().map { person -> person.id } })
        // Each Persistent continues the numbering already on disk, giving one file per commit.
        assertEquals(listOf("transaction-1.trn", "transaction-2.trn", "transaction-3.trn"), files())
    }

    @Test
    fun `transaction files are replayed in numeric order and temporary files are skipped`() {
        val ann = Person("Ann")
        val persistent = Persistent(dir)
        persistent.transaction { it.store(ann) }
        // Ann's store is transaction 1 and the renames are 2 to 11. By name order, 10 and 11 would
        // replay before 2 and leave Ann 8; numeric order ends on Ann 10.
        for (i in 1..10) {
            persistent.transaction { it.store(it.find<Person>(ann.id)!!.apply { name = "Ann $i" }) }
        }
        // A .trn-tmp file is neither replayed nor counted, so the next commit still takes number
        // 12.
        File(dir, "transaction-12.trn-tmp").writeText("interrupted")

        val reopened = Persistent(dir)
        assertEquals("Ann 10", reopened.query { it.find<Person>(ann.id)!!.name })
        reopened.transaction { it.store(Person("Bob")) }
        assertTrue(File(dir, "transaction-12.trn").exists())
    }

    @Test
    fun `store gives ids per class, keeps the generator above a chosen id and commits once at the end`() {
        val persistent = Persistent(dir)
        // Ann gets Person id 1 and the Address gets its own id 1. Bob's chosen 10 lifts the
        // generator, so Cas gets 11.
        persistent.transaction {
            it.store(Person("Ann"))
            it.store(Address("Main street"))
            it.store(Person("Bob", id = 10))
            // The nested transaction joins the outer one: no file exists until the outer block
            // ends, and then just one.
            persistent.transaction { nested -> nested.store(Person("Cas")) }
            assertEquals(emptyList(), files())
        }
        assertEquals(listOf("transaction-1.trn"), files())
        assertEquals(listOf(1L, 10L, 11L), persistent.query { it.all<Person>().map { person -> person.id } })
        assertEquals(1L, persistent.query { it.find<Address>(1)!!.id })

        // A block that throws commits nothing: Dan is not counted and no second file appears.
        assertFailsWith<IllegalStateException> {
            persistent.transaction {
                it.store(Person("Dan"))
                error("fails")
            }
        }
        assertEquals(3, persistent.query { it.count<Person>() })
        assertEquals(listOf("transaction-1.trn"), files())

        // A directory in the place of transaction-2.trn makes the commit's write fail, and the
        // IOException reaches the caller.
        File(dir, "transaction-2.trn").mkdir()
        assertFailsWith<IOException> { persistent.transaction { it.store(Person("Eve")) } }
    }

    @Test
    fun `a caller's id equal to the next id moves the generator past it`() {
        val persistent = Persistent(dir)
        persistent.transaction {
            // Ann takes id 1, the id the generator would give next; Bob still gets a different id,
            // so two persons exist.
            it.store(Person("Ann", id = 1))
            it.store(Person("Bob"))
        }
        assertEquals(2, persistent.query { it.count<Person>() })
    }

    @Test
    fun `delete removes the object`() {
        val ann = Person("Ann")
        val persistent = Persistent(dir)
        persistent.transaction { it.store(ann); it.store(Person("Bob")) }
        persistent.transaction { it.delete(ann) }
        assertEquals(listOf("Bob"), Persistent(dir).query { names(it.all<Person>()) })
    }

    @Test
    fun `reads give copies with the next version and search in ascending id`() {
        val persistent = Persistent(dir)
        persistent.transaction {
            // Stored in descending id order to show that reads sort by id.
            it.store(Person("Bob", id = 2))
            it.store(Person("Ann", id = 1))
        }
        persistent.query {
            assertEquals(2, it.count(Person::class.java))
            assertEquals(2, it.count<Person>())
            val ann = it.find(Person::class.java, 1)!!
            // Ann was stored with version 0; the copy read back carries 1.
            assertEquals(1L, ann.version)
            ann.name = "changed"
            // Editing the copy left the stored Ann as she was.
            assertEquals("Ann", it.find<Person>(1)!!.name)
            assertEquals(listOf("Ann", "Bob"), names(it.all(Person::class.java)))
            assertEquals(listOf("Ann", "Bob"), names(it.search<Person> { true }))
            assertEquals(listOf("Bob"), names(it.search(Person::class) { person -> person.id == 2L }))
        }
    }

    @Test
    fun `optimistic locking refuses a stale version and applies and writes nothing of that commit`() {
        // first and second are copies of Ann at the same version.
        val persistent = Persistent(dir, enableOptimisticLocking = true)
        persistent.transaction { it.store(Person("Ann")) }
        val first = persistent.query { it.find<Person>(1)!! }
        val second = persistent.query { it.find<Person>(1)!! }
        persistent.transaction { it.store(first.apply { name = "first" }) }

        // Committing first made second stale. The whole second commit, Bob included, is refused:
        // nothing is applied and no third file is written.
        val exception = assertFailsWith<OptimisticLockingException> {
            persistent.transaction {
                it.store(Person("Bob"))
                it.store(second.apply { name = "second" })
            }
        }
        assertEquals("Optimistic locking failed for Person with id 1, version 1", exception.message)
        assertEquals(listOf("first"), persistent.query { names(it.all<Person>()) })
        assertEquals(listOf("transaction-1.trn", "transaction-2.trn"), files())
    }

    @Test
    fun `snapshot and removeOldFiles keep every object on reopen`() {
        val persistent = Persistent(dir)
        persistent.transaction { it.store(Person("Ann")) }
        persistent.snapshot()
        persistent.transaction { it.store(Person("Bob")) }
        // The snapshot takes number 2 from the same sequence as the transactions.
        assertEquals(listOf("transaction-1.trn", "transaction-2.snp", "transaction-3.trn"), files())
        assertEquals(listOf("Ann", "Bob"), Persistent(dir).query { names(it.all<Person>()) })

        val reopened = Persistent(dir)
        reopened.snapshot()
        // Snapshot 4 holds everything, and removeOldFiles deletes every lower number, leaving one
        // file.
        reopened.removeOldFiles()
        assertEquals(listOf("transaction-4.snp"), files())
        val last = Persistent(dir)
        assertEquals(listOf("Ann", "Bob"), last.query { names(it.all<Person>()) })
        last.transaction { it.store(Person("Cas")) }
        // Cas gets id 3 after a reload from the snapshot alone, so the id counters come back with
        // it.
        assertEquals(3L, last.query { it.find<Person>(3)!!.id })

        // Cas's commit was number 5, so the next snapshot is 6; a directory there makes it fail
        // with IOException.
        File(dir, "transaction-6.snp").mkdir()
        assertFailsWith<IOException> { last.snapshot() }
    }

    @Test
    fun `currentTransaction is the block's transaction and null outside`() {
        val persistent = Persistent(dir)
        assertNull(currentTransaction())
        // Inside the block, currentTransaction is the very transaction passed in.
        persistent.transaction { assertSame(it, currentTransaction()) }
        persistent.query { assertTrue(currentTransaction() != null) }
        assertNull(currentTransaction())
    }
}
