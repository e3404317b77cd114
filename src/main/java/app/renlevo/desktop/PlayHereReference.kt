/*
 * Returns a reference to playHere that can be used as a parameterless callback.
 */
package app.renlevo.desktop

private fun AppController.playHereReference(): () -> Unit = ::playHere
