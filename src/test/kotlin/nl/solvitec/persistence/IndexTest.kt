/*
 * Checks the city index through stores, deletes and a changed value. It also checks the keys left
 * afterwards and the error for an unregistered index name. Last, the index must still be there
 * after a snapshot, including one written before the index was registered.
 */
package nl.solvitec.persistence

import org.junit.jupiter.api.io.TempDir
import java.io.File
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith

class IndexTest {

    @TempDir
    lateinit var dir: File

    private fun cityIndex() = Index(Person::class.java, "city") { it.city }

    private fun names(persons: List<Person>) = persons.map { it.name }.toSet()

    @Test
    fun `findByIndex and searchIndex follow stores and deletes`() {
        val ann = Person("Ann", "Delft")
        val bob = Person("Bob", "Delft")
        val persistent = Persistent(dir, indexes = arrayOf(cityIndex()))
        persistent.transaction {
            it.store(ann)
            it.store(bob)
            it.store(Person("Cas", "Leiden"))
            // Dan has no city, so the index leaves him out.
            it.store(Person("Dan"))
        }
        persistent.query {
            assertEquals(setOf("Ann", "Bob"), names(it.findByIndex<Person>("city", "Delft")))
            // searchIndex filters on the index's values, not on the objects; Delft passes
            // startsWith("D").
            assertEquals(setOf("Ann", "Bob"), names(it.searchIndex<Person>("city") { city -> city.toString().startsWith("D") }))
        }

        persistent.transaction {
            it.store(it.find<Person>(ann.id)!!.apply { city = "Leiden" })
            it.delete(bob)
        }
        persistent.query {
            // Ann moved to Leiden and Bob was deleted, so Delft resolves to no one.
            assertEquals(emptySet(), names(it.findByIndex<Person>("city", "Delft")))
            assertEquals(setOf("Ann", "Cas"), names(it.searchIndex<Person>("city") { city -> city.toString().startsWith("L") }))
        }
        // The Delft entry is gone once empty, leaving Leiden as the only key.
        assertEquals(setOf<Any>("Leiden"), persistent.datastore.findIndex(Person::class, "city")!!.index.keys)

        // street is not an index registered for Person, so both lookups throw
        // IllegalArgumentException.
        assertFailsWith<IllegalArgumentException> { persistent.query { it.findByIndex<Person>("street", "Delft") } }
        assertFailsWith<IllegalArgumentException> { persistent.query { it.searchIndex<Person>("street") { true } } }
    }

    @Test
    fun `an index survives a snapshot and one the snapshot lacks is rebuilt`() {
        val plain = Persistent(dir)
        plain.transaction { it.store(Person("Ann", "Delft")) }
        // This snapshot is written by a Persistent with no index, so it holds no city index.
        plain.snapshot()

        val indexed = Persistent(dir, indexes = arrayOf(cityIndex()))
        indexed.transaction { it.store(Person("Bob", "Delft")) }
        // Ann comes from the index-less snapshot, yet Delft finds her, so the index was filled
        // from the loaded objects.
        assertEquals(setOf("Ann", "Bob"), indexed.query { names(it.findByIndex<Person>("city", "Delft")) })
        indexed.snapshot()

        // This reopen loads the second snapshot, which was written with the index registered.
        val reopened = Persistent(dir, indexes = arrayOf(cityIndex()))
        assertEquals(setOf("Ann", "Bob"), reopened.query { names(it.findByIndex<Person>("city", "Delft")) })
    }
}
