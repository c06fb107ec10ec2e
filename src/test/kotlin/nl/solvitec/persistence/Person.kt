/*
 * Test entity with an optional city to index on and a list of friends held by reference.
 */
package nl.solvitec.persistence

import nl.solvitec.persistence.reference.referenceList

data class Person(var name: String, var city: String? = null, override var id: Long = 0, override var version: Long = 0) : Persistable {
    val friends = referenceList<Person>()
}
