/*
 * Returns a reference to toggleJukebox that can be used as a parameterless callback.
 */
package app.renlevo.desktop

private fun AppController.toggleJukeboxReference(): () -> Unit = ::toggleJukebox
