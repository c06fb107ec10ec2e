package nl.solvitec.persistence.reference

import nl.solvitec.persistence.Persistable
import java.io.Serializable

/**
 * Reified T supplies the class; default ids are a fresh empty list.
 */
inline fun <reified T : Persistable> referenceList(ids: MutableList<Long> = mutableListOf()): ReferenceList<T> = ReferenceList(T::class.java, ids)

/**
 * A list of stored objects that keeps only their ids, so the object holding it stays Serializable.
 * Reading and writing go through ReferenceListIterator, in the current transaction.
 */
class ReferenceList<T : Persistable>(private val cls: Class<T>, private val ids: MutableList<Long>) : AbstractMutableList<T>(), Serializable {

    override val size: Int
        get() = ids.size

    override fun iterator(): MutableIterator<T> = listIterator()

    override fun listIterator(): MutableListIterator<T> = listIterator(0)

    override fun listIterator(index: Int): MutableListIterator<T> = ReferenceListIterator(cls, ids, index)

    override fun get(index: Int): T = listIterator(index).next()

    override fun add(index: Int, element: T) = listIterator(index).add(element)

    override fun set(index: Int, element: T): T = listIterator(index).let { iterator -> iterator.next().also { iterator.set(element) } }

    override fun removeAt(index: Int): T = listIterator(index).let { iterator -> iterator.next().also { iterator.remove() } }
}
