/*
 * A second persistable test class, whose ids are counted separately from Person's.
 */
package nl.solvitec.persistence

data class Address(var street: String, override var id: Long = 0, override var version: Long = 0) : Persistable
