/*
 * Filters messages against one shared minimum level and hands each message that passes to the
 * printer function for its level, after formatting it with String.format and prefixing the level.
 * Both the level and the printers are mutable and shared process-wide, so replacing a printer
 * redirects all output for that level.
 */
package nl.solvitec.persistence

object Logger {
    var level = LogLevel.DEBUG
    var tracePrinter: (String) -> Unit = ::println
    var debugPrinter: (String) -> Unit = ::println
    var infoPrinter: (String) -> Unit = ::println
    var warnPrinter: (String) -> Unit = ::println
    var errorPrinter: (String) -> Unit = { System.err.println(it) }

    fun trace(message: String, vararg parameters: Any?) {
        // The result depends on how LogLevel orders its values: a message passes only when the
        // configured level is at or below the message's own level.
        if (level <= LogLevel.TRACE) {
            writeLogMessage(LogLevel.TRACE, message, *parameters)
        }
    }

    fun debug(message: String, vararg parameters: Any?) {
        if (level <= LogLevel.DEBUG) {
            writeLogMessage(LogLevel.DEBUG, message, *parameters)
        }
    }

    fun info(message: String, vararg parameters: Any?) {
        if (level <= LogLevel.INFO) {
            writeLogMessage(LogLevel.INFO, message, *parameters)
        }
    }

    fun warn(message: String, vararg parameters: Any?) {
        if (level <= LogLevel.WARN) {
            writeLogMessage(LogLevel.WARN, message, *parameters)
        }
    }

    fun error(message: String, vararg parameters: Any?) {
        if (level <= LogLevel.ERROR) {
            writeLogMessage(LogLevel.ERROR, message, *parameters)
        }
    }

    private fun writeLogMessage(level: LogLevel, message: String, vararg parameters: Any?) {
        // For debug("id %d", 5), the printer receives "[DEBUG] - id 5" when LogLevel prints its
        // name.
        val formattedMessage = "[$level] - ${message.format(*parameters)}"
        when (level) {
            LogLevel.TRACE -> tracePrinter(formattedMessage)
            LogLevel.DEBUG -> debugPrinter(formattedMessage)
            LogLevel.INFO -> infoPrinter(formattedMessage)
            LogLevel.WARN -> warnPrinter(formattedMessage)
            LogLevel.ERROR -> errorPrinter(formattedMessage)
        }
    }
}
