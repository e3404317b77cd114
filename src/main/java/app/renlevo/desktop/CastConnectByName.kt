/*
 * Connects to the cast device looked up by name; returns false when none is found.
 */
package app.renlevo.desktop

private suspend fun AppController.connectCastByName(name: String): Boolean {
    return castManager.lookupCastDevice(name)?.also { connectCastDevice(it) } != null
}
