/*
 * Gives read-only access to entities by delegating counts, id lookups and predicate searches to
 * the Persistent's datastore. Most Class overloads convert to KClass and forward to an open
 * variant, so overriding that variant changes both forms. For findByIndex and searchIndex the
 * direction is reversed: the KClass form forwards to the Class form. Index lookups fetch a named
 * index from the datastore and copy its matches into a new list.
 */
package nl.solvitec.persistence

import java.io.Serializable
import kotlin.reflect.KClass

/**
 * Read-only query for the data stored in the database
 */
open class Query(val persistent : Persistent) : Serializable {

    fun <T : Persistable> count(clazz: Class<T>): Int {
        return count(clazz.kotlin)
    }

    fun <T : Persistable> count(clazz: KClass<T>): Int {
        return persistent.datastore.count(clazz)
    }

    fun <T : Persistable> find(clazz: Class<T>, id: Long): T? {
        return find(clazz.kotlin, id)
    }

    open fun <T : Persistable> find(clazz: KClass<T>, id: Long): T? {
        return persistent.datastore.find(clazz, id)
    }

    open fun <T : Persistable> all(clazz: Class<T>): List<T> {
        return all(clazz.kotlin)
    }

    open fun <T : Persistable> all(clazz: KClass<T>): List<T> {
        // all is a search whose predicate accepts every entity, so overriding search also changes
        // all.
        return search(clazz) { true }
    }

    open fun <T : Persistable> search(clazz: KClass<T>, search: (T) -> Boolean): List<T> {
        return persistent.datastore.search(clazz, search)
    }

    fun <T : Persistable> findByIndex(kcls: KClass<T>, indexName: String, search: Serializable): List<T> {
        return findByIndex(kcls.java, indexName, search)
    }

    /**
     * Find using an index, when there is no index with the given name on the given class/entity an IllegalArgumentException is thrown
     */
    open fun <T : Persistable> findByIndex(cls: Class<T>, indexName: String, search: Serializable): List<T> {
        val result = ArrayList<T>()
        // A missing index becomes an IllegalArgumentException that names the index and class.
        // Matches are copied into a fresh ArrayList, so the caller owns the returned list.
        val index = persistent.datastore.findIndex(cls.kotlin, indexName)
            ?: throw IllegalArgumentException("Index with name $indexName not found for class ${cls.simpleName}")
        for (obj in index.find(search)) {
            result.add(obj)
        }
        return result
    }

    fun <T : Persistable> searchIndex(
        kcls: KClass<T>,
        indexName: String,
        search: (Serializable) -> Boolean
    ): List<T> {
        return searchIndex(kcls.java, indexName, search)
    }

    open fun <T : Persistable> searchIndex(
        cls: Class<T>,
        indexName: String,
        search: (Serializable) -> Boolean
    ): List<T> {
        val result = ArrayList<T>()
        val index = persistent.datastore.findIndex(cls.kotlin, indexName) ?: throw IllegalArgumentException("Index not found")
        // The predicate is tested against every key of the index. For each accepted key, its
        // entities are fetched with find and appended. If no key is accepted, the result is empty.
        for (key in index.index.keys) {
            if (search(key)) {
                for (obj in index.find(key)) {
                    result.add(obj)
                }
            }
        }
        return result
    }
}
