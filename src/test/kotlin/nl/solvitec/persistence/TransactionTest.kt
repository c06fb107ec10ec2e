/*
 * Checks that reads inside a transaction see its own queued stores and deletes. find, search,
 * findByIndex and searchIndex lay the queued changes over the committed data, only for the class
 * asked for. A queued object is dropped when its new values no longer pass the filter.
 */
package nl.solvitec.persistence

import org.junit.jupiter.api.io.TempDir
import java.io.File
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull

class TransactionTest {

    @TempDir
    lateinit var dir: File

    private fun names(persons: List<Person>) = persons.map { it.name }

    @Test
    fun `reads inside a transaction see its queued stores and deletes`() {
        val ann = Person("Ann", "Delft")
        val bob = Person("Bob", "Leiden")
        val persistent = Persistent(dir, indexes = arrayOf(Index(Person::class.java, "city") { it.city }))
        persistent.transaction { it.store(ann); it.store(bob) }

        persistent.transaction {
            val cas = Person("Cas", "Delft")
            it.store(cas)
            it.delete(bob)
            // Ann moves to Leiden only in the queue; the committed index still lists her under
            // Delft.
            it.store(it.find<Person>(ann.id)!!.apply { city = "Leiden" })

            assertEquals("Cas", it.find<Person>(cas.id)!!.name)
            // Bob's delete is only queued, yet find already returns null.
            assertNull(it.find<Person>(bob.id))
            assertEquals(listOf("Ann", "Cas"), names(it.search<Person> { true }))
            // Ann is still under Delft in the committed index, but her queued city fails the
            // match, so only Cas remains.
            assertEquals(listOf("Cas"), names(it.findByIndex<Person>("city", "Delft")))
            assertEquals(listOf("Ann"), names(it.findByIndex<Person>("city", "Leiden")))
            assertEquals(listOf("Cas"), names(it.searchIndex<Person>("city") { city -> city == "Delft" }))
        }
    }

    @Test
    fun `search lays queued stores only over objects of its own class`() {
        val persistent = Persistent(dir)
        persistent.transaction { it.store(Person("Ann")); it.store(Address("Main street")) }
        persistent.transaction {
            // The queued Address has id 1, like Ann; a Person search must not lay it over her.
            it.store(it.find<Address>(1)!!.apply { street = "High street" })
            assertEquals(listOf("Ann"), names(it.search<Person> { true }))
        }
    }

    @Test
    fun `search leaves out a queued version that no longer passes`() {
        val persistent = Persistent(dir)
        persistent.transaction { it.store(Person("A")) }
        persistent.transaction {
            // The committed A passes the filter, but its queued version B does not, so it is left
            // out.
            it.store(it.find<Person>(1)!!.apply { name = "B" })
            assertEquals(emptyList(), it.search<Person> { person -> person.name == "A" })
        }
    }

    @Test
    fun `searchIndex adds a queued store only when its value passes`() {
        val persistent = Persistent(dir, indexes = arrayOf(Index(Person::class.java, "city") { it.city }))
        persistent.transaction {
            it.store(Person("Ann", "Leiden"))
            // Ann is queued with Leiden, which fails the Delft test, so searchIndex adds nothing.
            assertEquals(emptyList(), it.searchIndex<Person>("city") { city -> city == "Delft" })
        }
    }
}
