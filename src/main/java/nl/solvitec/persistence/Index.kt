package nl.solvitec.persistence

import java.io.Serializable
import java.util.concurrent.ConcurrentHashMap

/**
 * Keeps the ids of the objects of one class under the value that the value extractor gives them,
 * for example Index(Person::class.java, "city") { it.city }.
 */
class Index<T : Persistable>(val cls: Class<T>, val name: String, private val valueExtractor: (T) -> Serializable?) {

    /**
     * Value to ids; written into snapshots, so map and sets are Serializable.
     */
    val index: MutableMap<Serializable, MutableSet<Long>> = ConcurrentHashMap()

    /**
     * An object whose value is null is not indexed.
     */
    fun add(obj: Persistable) {
        value(obj)?.let { index.computeIfAbsent(it) { ConcurrentHashMap.newKeySet() }.add(obj.id) }
    }

    /**
     * Takes the id out from under whatever value it stood, dropping a value left empty.
     */
    fun remove(id: Long) {
        index.values.forEach { it.remove(id) }
        index.values.removeIf { it.isEmpty() }
    }

    @Suppress("UNCHECKED_CAST")
    fun value(obj: Persistable): Serializable? {
        return valueExtractor(obj as T)
    }

    fun matches(obj: Persistable, search: Serializable): Boolean {
        return value(obj) == search
    }

    /**
     * The ids are resolved in the current transaction, so its queued changes and deletes are seen;
     * objects that are gone or no longer match are left out.
     */
    fun find(search: Serializable): List<T> {
        return index[search]?.mapNotNull { currentTransaction()?.find(cls.kotlin, it) }?.filter { matches(it, search) } ?: emptyList()
    }
}
