package nl.solvitec.persistence.reference

import nl.solvitec.persistence.Persistable

/**
 * Reified T supplies the class; default ids are a fresh empty list.
 */
inline fun <reified T : Persistable> referenceList(ids: MutableList<Long> = mutableListOf()): ReferenceList<T> = ReferenceList(T::class.java, ids)
