/*
 * Writes link logger debug and info messages to standard output under a connect/tag prefix, and
 * marks the info lines.
 */
package app.renlevo.desktop

import app.renlevo.android.api.link.LinkLogger

internal class ConsoleConnectionLogger : LinkLogger.Listener {
    override fun onDebug(tag: String, message: String) {
        println("[connect/$tag] $message")
    }

    override fun onInfo(tag: String, message: String) {
        println("[connect/$tag] info: $message")
    }
}
