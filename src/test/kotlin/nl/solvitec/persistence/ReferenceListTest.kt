/*
 * Checks that a reference list stores unsaved objects added to it. It also checks that its ids are
 * resolved in whichever transaction is current when the list is read.
 */
package nl.solvitec.persistence

import org.junit.jupiter.api.io.TempDir
import java.io.File
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith

class ReferenceListTest {

    @TempDir
    lateinit var dir: File

    @Test
    fun `a reference list stores new objects and resolves its ids in the current transaction`() {
        val ann = Person("Ann")
        val cas = Person("Cas")
        val persistent = Persistent(dir)
        persistent.transaction { it.store(Person("Bob")) }
        persistent.transaction {
            it.store(ann)
            ann.friends.add(it.find<Person>(1)!!)
            // Cas is unsaved when added; the list stores it, so Cas gets id 3 after Bob's 1 and
            // Ann's 2.
            ann.friends.add(cas)
        }
        assertEquals(3L, cas.id)
        assertEquals(3, persistent.query { it.count<Person>() })

        // The list leaves its query and is read inside another Persistent's query, which resolves
        // Bob and Cas.
        val friends = Persistent(dir).query { it.find<Person>(ann.id)!!.friends }
        assertEquals(listOf("Bob", "Cas"), Persistent(dir).query { friends.map { friend -> friend.name } })
        // Outside any transaction or query, resolving an entry throws IllegalStateException.
        assertFailsWith<IllegalStateException> { friends[0] }
    }
}
