package nl.solvitec.persistence

import java.io.File

/**
 * Does what a caller does, on the folder given as the argument; a second run on the same folder
 * shows the objects of the first reloaded.
 */
fun main(args: Array<String>) {
    val directory = File(args[0])
    val persistent = Persistent(directory, indexes = arrayOf(Index(Person::class.java, "city") { it.city }))
    persistent.query { println("Reloaded: ${it.all<Person>()}") }

    val ann = Person("Ann", "Delft")
    val bob = Person("Bob", "Leiden")
    persistent.transaction {
        it.store(ann)
        it.store(bob)
        it.store(Person("Cas", "Delft"))
    }
    persistent.transaction {
        val changed = it.find<Person>(ann.id)!!
        changed.city = "Leiden"
        it.store(changed)
        it.delete(bob)
    }
    persistent.query {
        println("Find ${ann.id}: ${it.find<Person>(ann.id)}")
        println("Search Leiden: ${it.search<Person> { person -> person.city == "Leiden" }}")
        println("Find by index Delft: ${it.findByIndex<Person>("city", "Delft")}")
    }

    persistent.snapshot()
    persistent.removeOldFiles()
    persistent.datastore.printStatus()
    TransactionLog(directory).showTransactions()
}
