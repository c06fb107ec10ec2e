/*
 * The two kinds of change an Action queues: store or delete.
 */
package nl.solvitec.persistence

enum class ActionType {
    STORE, DELETE
}
