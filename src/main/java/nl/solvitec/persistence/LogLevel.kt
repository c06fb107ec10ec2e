package nl.solvitec.persistence

/**
 * The order is the filter: Logger writes a message when its level is at or above Logger.level.
 */
enum class LogLevel {
    TRACE, DEBUG, INFO, WARN, ERROR
}
