/*
 * Turns a list of ids into stored objects by looking each one up in the current transaction. Reads
 * throw when there is no transaction or no match. Writes first store an element that cannot be
 * found, then record only its id in the backing list.
 */
package nl.solvitec.persistence.reference

import nl.solvitec.persistence.Persistable
import nl.solvitec.persistence.currentTransaction

class ReferenceListIterator<T : Persistable>(
    private val cls: Class<T>,
    idsList: MutableList<Long>,
    index: Int = 0
) : MutableListIterator<T> {

    private val idsIterator: MutableListIterator<Long> = idsList.listIterator(index)

    private fun checkElementIsPersisted(element: T) {
        // Both calls use safe calls, so with no current transaction nothing is stored, yet the
        // caller still writes the id.
        if (currentTransaction()?.find(cls.kotlin, element.id) == null) {
            currentTransaction()?.store(element)
        }
    }

    override fun add(element: T) {
        checkElementIsPersisted(element)

        idsIterator.add(element.id)
    }

    override fun hasNext(): Boolean = idsIterator.hasNext()

    override fun hasPrevious(): Boolean = idsIterator.hasPrevious()

    override fun next(): T =
        idsIterator.next().let { currentTransaction()?.find(cls.kotlin, it) ?: throw IllegalStateException("Reference not found") }

    override fun nextIndex(): Int = idsIterator.nextIndex()

    override fun previous(): T =
        idsIterator.previous().let { currentTransaction()?.find(cls.kotlin, it) ?: throw IllegalStateException("Reference not found") }

    override fun previousIndex(): Int = idsIterator.previousIndex()

    /**
     * Only the id leaves the backing list; the stored object is left in place.
     */
    override fun remove() = idsIterator.remove()

    override fun set(element: T) {
        checkElementIsPersisted(element)

        idsIterator.set(element.id)
    }
}
