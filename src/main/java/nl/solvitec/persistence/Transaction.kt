/*
 * Adds a queue of pending store and delete actions on top of the committed reads of Query. Each
 * read first asks the committed data through super, then replays the queued actions in order, so a
 * later action on the same class and id overrides an earlier one. commit hands the whole queue to
 * the datastore and then empties it. store gives ids out at once, so queued objects already have
 * their final id before commit.
 */
package nl.solvitec.persistence

import java.io.Serializable
import kotlin.reflect.KClass

class Transaction(persistent: Persistent): Query(persistent), Serializable {

    private val actions = mutableListOf<Action>()

    fun store(obj: Persistable) {
        // An id of 0 means unassigned: the object takes the next id of its class right away. A
        // higher given id is passed on as id + 1 (next id 5, stored id 9 passes 10).
        if (obj.id == 0L) {
            obj.id = persistent.datastore.getNextIdAndIncrement(obj.javaClass)
        } else if (obj.id >= persistent.datastore.getNextId(obj.javaClass)) {
            persistent.datastore.setMaxId(obj.javaClass, obj.id + 1)
        }

        actions += Action(ActionType.STORE, obj)
    }

    fun delete(obj: Persistable) {
        actions += Action(ActionType.DELETE, obj)
    }

    fun commit() {
        // The queue is cleared only after storeAndExecute returns, so if it throws, the actions
        // stay queued.
        persistent.datastore.storeAndExecute(actions)
        actions.clear()
    }

    /**
     * Classes are compared exactly, so subclasses don't match. The last queued action for the id
     * decides: store then delete of id 3 gives null, delete then store gives the stored object.
     */
    override fun <T : Persistable> find(clazz: KClass<T>, id: Long): T? {
        var result: T? = super.find(clazz, id)

        actions.forEach {
            if (it.obj::class == clazz && it.obj.id == id) {
                result = when(it.type) {
                    ActionType.STORE -> it.obj as? T
                    ActionType.DELETE -> null
                }
            }
        }

        return result
    }

    override fun <T : Persistable> search(clazz: KClass<T>, search: (T) -> Boolean): List<T> {
        val result = mutableListOf<T>()

        result += super.search(clazz, search)

        // Actions are applied in order. A queued store replaces the committed version of the same
        // class and id, and is in the result only when it passes search; a delete drops it.
        actions.forEach { action ->
            if (action.obj::class == clazz) {
                result.removeAll { it.id == action.obj.id }
                if (action.type == ActionType.STORE && search(action.obj as T)) {
                    result.add(action.obj as T)
                }
            }
        }

        // Queued stores are appended at the end, so the list is sorted by id again before it is
        // returned.
        return result.sortedBy { it.id }
    }

    /**
     * Find object by index
     */
    override fun <T : Persistable> findByIndex(cls: Class<T>, indexName: String, search: Serializable): List<T> {
        val result = mutableListOf<T>()

        // retrieve the value extractor
        val index = persistent.datastore.findIndex(cls.kotlin,indexName) ?:
            throw IllegalArgumentException("Index not found")

        // The result is not re-sorted; objects from queued stores end up after the committed ones.
        result += super.findByIndex(cls, indexName, search)

        actions.forEach { action ->
            if (action.obj::class == cls.kotlin) {
                // A delete removes the object, by equals, only when the deleted object still
                // matches the searched index value.
                if (action.type == ActionType.DELETE) {
                    if (index.matches(action.obj, search)) {
                        result.remove(action.obj as T)
                    }
                } else if (action.type == ActionType.STORE) {
                    if (index.matches(action.obj, search)) {
                        // Removing first keeps an equal object from being listed twice and moves
                        // it to the end.
                        result.remove(action.obj as T)
                        result.add(action.obj as T)
                    }
                }
            }
        }

        return result
    }

    override fun <T : Persistable> searchIndex(cls: Class<T>, indexName: String, search: (Serializable) -> Boolean): List<T> {
        val result = mutableListOf<T>()

        // retrieve the value extractor
        val index = persistent.datastore.findIndex(cls.kotlin,indexName) ?:
            throw IllegalArgumentException("Index not found")

        result += super.searchIndex(cls, indexName, search)

        actions.forEach { action ->
            if (action.obj::class == cls.kotlin) {
                // Objects whose index value is null are skipped for both stores and deletes.
                val key = index.value(action.obj)
                if (key != null && search(key)) {
                    if (action.type == ActionType.DELETE) {
                        result.remove(action.obj as T)
                    } else if (action.type == ActionType.STORE) {
                        result.remove(action.obj as T)
                        result.add(action.obj as T)
                    }
                }
            }
        }

        return result
    }

}

/**
 * These reified shortcuts pass T::class to the class-taking overloads, so callers write
 * find<Foo>(id).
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
 * The same shortcuts declared on the Transaction receiver call the Transaction overrides, which
 * include queued actions.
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
