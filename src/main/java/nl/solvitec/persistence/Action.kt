package nl.solvitec.persistence

import java.io.Serializable

/**
 * One queued change of a transaction; a list of them is written into every transaction file.
 */
data class Action(val type: ActionType, val obj: Persistable) : Serializable
