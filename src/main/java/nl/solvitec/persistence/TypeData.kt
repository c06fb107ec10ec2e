/*
 * Per-class store: objects in a concurrent map by serializable key, with an atomic next-id counter
 * starting at 1.
 */
package nl.solvitec.persistence

import java.io.Serializable
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong

class TypeData(var nextId: AtomicLong = AtomicLong(1),
               val data: MutableMap<Serializable, Persistable> = ConcurrentHashMap()): Serializable {

    companion object {
        private val serialVersionUID = 1L
    }

}
