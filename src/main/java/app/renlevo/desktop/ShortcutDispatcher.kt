/*
 * Turns Compose key events into player actions. dispatchKeyEvent reads key-down state, key code,
 * modifiers and AltGr from the event and hands them to dispatchShortcut. That function drops
 * key-ups, AltGr chords and keys pressed while a binding is being recorded, labels the key,
 * applies the bare-or-modified split and looks the chord up in ShortcutBindings. runAction maps
 * the matched id to a PlayerActions callback and returns true only when that callback was present
 * and ran.
 */
package app.renlevo.desktop

import androidx.compose.ui.awt.awtEventOrNull
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.isAltPressed
import androidx.compose.ui.input.key.isCtrlPressed
import androidx.compose.ui.input.key.isShiftPressed
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type

/**
 * Applies a key event to the player. Returns true when it matched a
 * shortcut whose action ran.
 */
fun dispatchKeyEvent(event: KeyEvent, actions: PlayerActions, bareKeysAllowed: Boolean = false): Boolean {
    // overrides is left at its default, the shared ShortcutBindings.overrides.
    return dispatchShortcut(
        keyDown = event.type == KeyEventType.KeyDown,
        keyCode = event.key.keyCode,
        ctrl = event.isCtrlPressed,
        shift = event.isShiftPressed,
        alt = event.isAltPressed,
        actions = actions,
        bareKeysAllowed = bareKeysAllowed,
        altGraphDown = isAltGraphDown(event),
    )
}

/**
 * Whether AltGr is held, read from the underlying AWT key event.
 */
fun isAltGraphDown(event: KeyEvent): Boolean {
    // When the Compose event carries no AWT event, AltGr counts as not held.
    val awt = event.awtEventOrNull
    return awt?.isAltGraphDown ?: false
}

/**
 * Looks the chord up in the binding table and runs the bound action.
 * Bare keys (no Ctrl or Alt, other than F11) only match when
 * [bareKeysAllowed] is set, and modified ones only when it is not.
 */
fun dispatchShortcut(
    keyDown: Boolean,
    keyCode: Long,
    ctrl: Boolean,
    shift: Boolean,
    alt: Boolean,
    actions: PlayerActions,
    overrides: Map<String, String> = ShortcutBindings.overrides,
    bareKeysAllowed: Boolean = false,
    altGraphDown: Boolean = false,
): Boolean {
    if (!keyDown) return false
    // A chord typed with AltGr is never a shortcut.
    if (altGraphDown) return false
    // While a new binding is being captured, no shortcut runs.
    if (ShortcutBindings.recording) return false
    // A key code with no label cannot be bound, so it never matches.
    val key = KeyLabels.labelOf(keyCode) ?: return false
    val chord = ShortcutBindings.KeyChord(key, ctrl, alt, shift)
    val modified = ctrl || alt || key == "F11"
    // Ctrl+K gives modified = true, so it matches only when bareKeysAllowed is false. Plain F11
    // also counts as modified. An unmodified letter key matches only when bareKeysAllowed is true.
    if (modified == bareKeysAllowed) return false
    // A chord with no binding yields false, meaning the event was not handled.
    val match = ShortcutBindings.findAction(chord, overrides) ?: return false
    return runAction(match, actions)
}

private fun runAction(match: ShortcutBindings.Match, actions: PlayerActions): Boolean {
    // Each id returns directly except rate and unrate, which fall through to the rating code
    // below. An unknown id returns false.
    when (match.id) {
        "previous" -> return invokeIfPresent(actions.previous)
        "play" -> return invokeIfPresent(actions.togglePlayPause)
        "stop" -> return invokeIfPresent(actions.stop)
        "next" -> return invokeIfPresent(actions.next)
        "back" -> return invokeIfPresent(actions.back)
        "home" -> return invokeIfPresent { goHome(actions) }
        "artists" -> return invokeIfPresent { goArtists(actions) }
        "albums" -> return invokeIfPresent { goAlbums(actions) }
        "songs" -> return invokeIfPresent { goSongs(actions) }
        "favorites" -> return invokeIfPresent { goFavorites(actions) }
        "search" -> return invokeIfPresent { goSearch(actions) }
        "settings" -> return invokeIfPresent { goSettings(actions) }
        "refresh" -> return invokeIfPresent(actions.refresh)
        "shuffle" -> return invokeIfPresent(actions.toggleShuffle)
        "repeat" -> return invokeIfPresent(actions.cycleRepeat)
        "automix" -> return invokeIfPresent(actions.toggleAutoMix)
        "miniplayer" -> return invokeIfPresent(actions.toggleMiniPlayer)
        "fullScreen" -> return invokeIfPresent(actions.toggleFullScreen)
        "commandPalette" -> return invokeIfPresent(actions.toggleCommandPalette)
        "love" -> return invokeIfPresent(actions.loveCurrent)
        "rate" -> {}
        "unrate" -> {}
        "textBigger" -> return invokeIfPresent(actions.biggerText)
        "textSmaller" -> return invokeIfPresent(actions.smallerText)
        "textActualSize" -> return invokeIfPresent(actions.actualSizeText)
        "closeWindow" -> return invokeIfPresent(actions.closeWindow)
        "quit" -> return invokeIfPresent(actions.quit)
        else -> return false
    }
    // Rate and unrate pass the binding's rating, defaulting to 0.
    val rate = actions.rateCurrent
    // As with invokeIfPresent, true means the callback existed and was called.
    if (rate != null) {
        rate(match.rating ?: 0)
        return true
    }
    return false
}

/**
 * A null action yields false. The navigation ids pass non-null lambdas, so they always report
 * true.
 */
private fun invokeIfPresent(action: (() -> Unit)?): Boolean {
    if (action != null) {
        action()
        return true
    }
    return false
}

/**
 * Each of these helpers navigates to one fixed destination through goTo.
 */
private fun goHome(actions: PlayerActions) = actions.goTo(NavDestination.HOME)

private fun goArtists(actions: PlayerActions) = actions.goTo(NavDestination.ARTISTS)

private fun goAlbums(actions: PlayerActions) = actions.goTo(NavDestination.ALBUMS)

private fun goSongs(actions: PlayerActions) = actions.goTo(NavDestination.SONGS)

private fun goFavorites(actions: PlayerActions) = actions.goTo(NavDestination.FAVORITES)

private fun goSearch(actions: PlayerActions) = actions.goTo(NavDestination.SEARCH)

/**
 * Settings uses openSettings when it is set and otherwise falls back to plain navigation to
 * SETTINGS.
 */
private fun goSettings(actions: PlayerActions) {
    val openSettings = actions.openSettings
    if (openSettings != null) openSettings() else actions.goTo(NavDestination.SETTINGS)
}
