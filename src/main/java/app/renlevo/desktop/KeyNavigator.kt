/*
 * Turns unmodified arrow keys into seek or volume actions on a PlayerController. handleKey maps
 * the key to a Direction and tracks held keys and release times to decide whether a press is a
 * repeat. It then asks KeyNavigationPolicy for an action, based on the Shift and Tab state and on
 * whether seeking is allowed, debounces it, and applies it. Shift and Tab state arrive separately
 * through setShiftDown and onKeyEvent and live in this singleton, so they must be set before
 * handleKey reads them.
 */
package app.renlevo.desktop

import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.isAltPressed
import androidx.compose.ui.input.key.isCtrlPressed
import androidx.compose.ui.input.key.isMetaPressed
import androidx.compose.ui.input.key.isShiftPressed
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type
import app.renlevo.android.model.ControlType
import app.renlevo.android.model.Direction
import app.renlevo.android.model.KeyNavigationPolicy
import app.renlevo.android.model.MediaKeyAction
import app.renlevo.android.model.PositionCalculator
import app.renlevo.desktop.player.DesktopPlaybackState
import app.renlevo.desktop.player.PlayerController
import java.awt.event.KeyEvent as AwtKeyEvent

object KeyNavigator {
    /**
     * Directions currently held: added on KeyDown, removed on KeyUp, so finding a direction
     * already here at KeyDown marks an auto-repeat.
     */
    private val pressedKeys = mutableSetOf<Direction>()
    /**
     * Release time per direction, used to detect a quick re-press.
     */
    private val lastPressTime = mutableMapOf<Direction, Long>()
    /**
     * Time of the last applied seek action, fed to the debounce check; volume actions leave it
     * unchanged.
     */
    private var lastRepeatTime: Long? = null

    @Volatile
    private var shiftDown = false

    @Volatile
    private var tabPressed = false

    fun setShiftDown(shift: Boolean) {
        shiftDown = shift
    }

    fun onKeyEvent(event: KeyEvent) {
        // Shift is not excluded, so Shift+Tab also sets the flag.
        if (isTabNavigation(event.key, event.type == KeyEventType.KeyDown, event.isCtrlPressed, event.isAltPressed)) {
            tabPressed = true
        }
    }

    fun isTabNavigation(
        key: Key,
        keyDown: Boolean,
        ctrl: Boolean,
        alt: Boolean,
    ): Boolean = keyDown && key == Key.Tab && !ctrl && !alt

    /**
     * Without Shift the mode is always NONE, whatever the Tab flag holds.
     */
    fun navigationFor(
        shift: Boolean,
        tab: Boolean,
    ): ControlType = if (shift) KeyNavigationPolicy.controlFor(tab) else ControlType.NONE

    fun directionFor(
        key: Key,
        ctrl: Boolean,
        shift: Boolean,
        alt: Boolean,
        meta: Boolean,
    ): Direction? {
        // Any modifier disables arrow navigation, so Shift+Right returns null and handleKey leaves
        // the event unconsumed.
        if (ctrl || shift || alt || meta) return null
        return when (key) {
            Key.DirectionUp -> Direction.UP
            Key.DirectionDown -> Direction.DOWN
            Key.DirectionRight -> Direction.RIGHT
            Key.DirectionLeft -> Direction.LEFT
            else -> null
        }
    }

    /** A key counts as repeating while held, or when pressed again within 2 ms of its release. */
    fun isRepeatWindow(
        keyDown: Boolean,
        lastEventTime: Long?,
        now: Long,
    ): Boolean {
        if (keyDown) return true
        // Released at 1000 and pressed at 1001 gives 1, a repeat; 1002 gives 2, not a repeat; a
        // negative gap is never a repeat.
        return lastEventTime != null && now - lastEventTime in 0..1
    }

    /**
     * Seeking needs a current track, the policy's approval given radio or live status, and the
     * player's own canSeek.
     */
    fun canNavigate(state: DesktopPlaybackState): Boolean =
        KeyNavigationPolicy.isSeekEnabled(
            state.hasCurrentTrack,
            state.hasRadio || state.isLiveStream,
        ) && state.canSeek

    fun handleKey(
        event: KeyEvent,
        playerController: PlayerController,
    ): Boolean {
        val direction =
            directionFor(
                event.key,
                event.isCtrlPressed,
                event.isShiftPressed,
                event.isAltPressed,
                event.isMetaPressed,
            ) ?: return false

        val nativeEvent = event.nativeKeyEvent as? AwtKeyEvent
        // The AWT timestamp keeps press and release times on the event clock; the wall clock is
        // used only when the native event is missing.
        val eventTime = nativeEvent?.getWhen() ?: System.currentTimeMillis()

        return when (event.type) {
            KeyEventType.KeyUp -> {
                pressedKeys.remove(direction)
                lastPressTime[direction] = eventTime
                // Releases are never consumed, so other handlers still see them.
                false
            }

            KeyEventType.KeyDown -> {
                val isRepeat =
                    isRepeatWindow(
                        keyDown = direction in pressedKeys,
                        lastEventTime = lastPressTime[direction],
                        now = eventTime,
                    )
                // Added only after isRepeat is computed, so a first press is not counted as its
                // own repeat.
                pressedKeys += direction

                val state = playerController.state.value
                val protocolControl = navigationFor(shiftDown, tabPressed)
                val action =
                    KeyNavigationPolicy.actionFor(direction, protocolControl, canNavigate(state))
                        ?: return false
                // A debounced press still returns true, so the key is consumed even though nothing
                // changes.
                if (!KeyNavigationPolicy.passesDebounce(action, isRepeat, lastRepeatTime, eventTime)) return true

                applyNavigation(action, playerController)
                if (KeyNavigationPolicy.stepMillis(action) != null) {
                    lastRepeatTime = eventTime
                }
                true
            }

            else -> false
        }
    }

    fun applyNavigation(
        action: MediaKeyAction,
        playerController: PlayerController,
    ) {
        val stepMs = KeyNavigationPolicy.stepMillis(action)
        if (stepMs != null) {
            val state = playerController.state.value
            // Checked again because applyNavigation is public and may be called without
            // handleKey's checks.
            if (!canNavigate(state)) return
            playerController.seekTo(
                PositionCalculator.clampPosition(
                    playerController.getPosition(),
                    stepMs,
                    state.durationMs,
                ),
            )
        } else {
            // Actions without a step are volume changes and are skipped when the player cannot set
            // volume.
            if (!playerController.state.value.canSetVolume) return
            playerController.setVolume(
                KeyNavigationPolicy.adjustedLevel(playerController.volume.value, action),
            )
        }
    }
}
