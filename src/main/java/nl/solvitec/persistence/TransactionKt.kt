@file:JvmName("TransactionKt")

package nl.solvitec.persistence

import java.io.Serializable

/**
 * Reified wrappers take the type as a type argument. For example, find<Foo>(5) calls
 * find(Foo::class, 5).
 */
inline fun <reified T: Persistable> Query.count(): Int {
    return count(T::class)
}

inline fun <reified T: Persistable> Query.find(id: Long): T? {
    return find(T::class, id)
}

inline fun <reified T: Persistable> Query.all(): List<T> {
    return all(T::class)
}

/**
 * The lambda is noinline because it is passed on as a value.
 */
inline fun <reified T: Persistable> Query.search(noinline search: (T) -> Boolean): List<T> {
    return search(T::class, search)
}

inline fun <reified T: Persistable> Query.findByIndex(indexName: String, search: Serializable): List<T> {
    return findByIndex(T::class, indexName, search)
}

inline fun <reified T: Persistable> Query.searchIndex(indexName: String, noinline search: (Serializable) -> Boolean): List<T> {
    return searchIndex(T::class, indexName, search)
}

/**
 * For a Transaction receiver these overloads are chosen, so reads include queued actions.
 */
inline fun <reified T: Persistable> Transaction.count(): Int {
    return count(T::class)
}

inline fun <reified T: Persistable> Transaction.find(id: Long): T? {
    return find(T::class, id)
}

inline fun <reified T: Persistable> Transaction.search(noinline search: (T) -> Boolean): List<T> {
    return search(T::class, search)
}

inline fun <reified T: Persistable> Transaction.findByIndex(indexName: String, search: Serializable): List<T> {
    return findByIndex(T::class, indexName, search)
}

inline fun <reified T: Persistable> Transaction.searchIndex(indexName: String, noinline search: (Serializable) -> Boolean): List<T> {
    return searchIndex(T::class, indexName, search)
}
