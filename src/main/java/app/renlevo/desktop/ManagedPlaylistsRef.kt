/*
 * Hands out this notifier's showChange as a bound function reference.
 */
package app.renlevo.desktop

import app.renlevo.desktop.scenes.Notifier

internal fun Notifier.managedPlaylistsRef() = this::showChange
