/*
 * Runs a keyboard-driven onboarding wizard in the terminal, where each step's controls are rebuilt
 * from the `controlsFor` callback every time they are needed. Key strokes pass through
 * `handleKey`, which either routes them to the skip-confirmation dialog or moves focus and invokes
 * control callbacks, and reports what the caller should do as an `Outcome`. State shared across
 * calls is the step index, the focus position among selectable controls, and the dialog's open
 * flag and highlighted choice. The companion maps wizard flags between `DesktopSettings` and
 * `SetupWizardKeys` and supplies page titles.
 */
package app.renlevo.desktop.tui

import app.renlevo.android.model.PageLabels
import app.renlevo.android.model.SetupWizardKeys
import app.renlevo.desktop.data.DesktopSettings
import app.renlevo.desktop.scenes.SetupPage
import com.googlecode.lanterna.input.KeyStroke
import com.googlecode.lanterna.input.KeyType

// Onboarding flow for the terminal UI.
//
// A step is a LIST of Controls supplied by `controlsFor`; each Control is a small
// typed element (text, heading, toggle, action, picker, text field). This class
// tracks the current step, the focused control and the skip confirmation, and
// turns key strokes into Outcomes. Controls change settings through the
// callbacks they carry.

/**
 * Drives the multi-page onboarding flow and its keyboard handling.
 */
class OnboardingFlow(
    private val controlsFor: (SetupPage) -> List<Control>,
) {
    /** Pages shown in onboarding; import history is left out. */
    private val steps: List<SetupPage> = SetupPage.entries.filter { it != SetupPage.IMPORT_HISTORY }
    /**
     * Counts the filtered list, so step indices do not match `SetupPage` ordinals once
     * `IMPORT_HISTORY` is removed.
     */
    val stepCount: Int get() = steps.size

    /**
     * Index into `steps`, not into `SetupPage.entries`.
     */
    var stepIndex = 0
        private set
    /**
     * Position within the selectable controls only (Text and Heading are skipped), so it is not an
     * index into the control list; it is clamped lazily by `selectedVisibleIndex`.
     */
    private var selectedIndex = 0
    private var confirming = false
    private var skipChoice = SkipChoice.FOR_NOW

    val currentStep: SetupPage get() = steps[stepIndex]
    val isConfirming: Boolean get() = confirming
    val skipChoiceValue: SkipChoice get() = skipChoice
    val hasPrevious: Boolean get() = stepIndex > 0
    val isLastStep: Boolean get() = stepIndex == stepCount - 1

    /**
     * Returns to the first step with focus on the first selectable control and the skip dialog
     * closed.
     */
    fun reset() {
        stepIndex = 0
        selectedIndex = 0
        confirming = false
        skipChoice = SkipChoice.FOR_NOW
    }

    fun jumpTo(page: SetupPage) {
        // `indexOf` gives -1 for a page not in `steps`, such as `IMPORT_HISTORY`, and the clamp
        // then sends the flow to the first step; an open skip dialog stays open.
        stepIndex = steps.indexOf(page).coerceAtLeast(0)
        selectedIndex = 0
    }

    /**
     * On the last step the index is left unchanged and `Finished` is returned; otherwise focus
     * resets to the first selectable control of the new step.
     */
    fun advance(): Outcome {
        if (isLastStep) return Outcome.Finished
        stepIndex += 1
        selectedIndex = 0
        return Outcome.None
    }

    private fun retreat() {
        if (stepIndex > 0) {
            stepIndex -= 1
            selectedIndex = 0
        }
    }

    /**
     * Controls are rebuilt on each call, so values such as `checked` or `value` show whatever the
     * callback reads now, not a cached copy.
     */
    fun currentControls(): List<Control> = controlsFor(currentStep)

    /**
     * Example: for [Heading, Text, Toggle, Picker] this returns [2, 3].
     */
    private fun selectableIndices(controls: List<Control>): List<Int> =
        controls.indices.filter { controls[it] !is Control.Text && controls[it] !is Control.Heading }

    /**
     * Writes the clamped value back, so focus survives a step whose control list shrank. Example:
     * selectedIndex 3 with selectable [2, 3] clamps to 1 and returns control index 3; null when
     * nothing is selectable.
     */
    fun selectedVisibleIndex(controls: List<Control>): Int? {
        val selectableIndices = selectableIndices(controls)
        if (selectableIndices.isEmpty()) return null
        selectedIndex = selectedIndex.coerceIn(0, selectableIndices.size - 1)
        return selectableIndices[selectedIndex]
    }

    fun handleKey(stroke: KeyStroke): Outcome {
        // EOF and Ctrl+C are checked before the dialog, so they quit even while the skip
        // confirmation is showing.
        if (stroke.keyType == KeyType.EOF) return Outcome.Quit
        val char = stroke.character

        if (char != null && stroke.isCtrlDown) {
            if (char == 'c' || char == 'C') return Outcome.Quit
        }

        if (confirming) {
            return handleConfirmingKey(stroke)
        }

        val controls = currentControls()
        val selectable = selectableIndices(controls)
        // Called before the navigation keys so `selectedIndex` is already in range when the
        // modular arithmetic below uses it.
        val selectedControlIndex = selectedVisibleIndex(controls)
        val selectedControl = selectedControlIndex?.let { controls[it] }

        return when (stroke.keyType) {
            KeyType.Escape -> {
                confirming = true
                skipChoice = SkipChoice.FOR_NOW
                Outcome.None
            }

            KeyType.PageDown -> advance()
            KeyType.PageUp -> {
                retreat()
                Outcome.None
            }

            KeyType.Tab, KeyType.ArrowDown -> {
                if (selectable.isNotEmpty()) {
                    // Wraps forward: with 3 selectable controls, index 2 becomes 0.
                    selectedIndex = (selectedIndex + 1) % selectable.size
                }
                Outcome.None
            }
            KeyType.ReverseTab, KeyType.ArrowUp -> {
                if (selectable.isNotEmpty()) {
                    // Adding size - 1 instead of subtracting 1 keeps the value non-negative: index
                    // 0 with 3 selectable becomes 2.
                    selectedIndex = (selectedIndex + selectable.size - 1) % selectable.size
                }
                Outcome.None
            }

            KeyType.ArrowRight -> { moveSelection(selectedControl, +1); Outcome.None }
            KeyType.ArrowLeft -> { moveSelection(selectedControl, -1); Outcome.None }

            KeyType.Enter -> activate(selectedControl, selectable.size)
            KeyType.Backspace -> {
                (selectedControl as? Control.TextField)?.let {
                    // Nothing happens to an empty value beyond passing an empty string back, since
                    // `dropLast` on an empty string yields empty.
                    it.onChange(it.value.dropLast(1))
                }
                Outcome.None
            }
            KeyType.Character -> {
                if (char == null) {
                    Outcome.None
                } else if (selectedControl is Control.TextField && !stroke.isCtrlDown) {
                    selectedControl.onChange(selectedControl.value + char)
                    Outcome.None
                } else when {
                    stroke.isCtrlDown -> Outcome.None
                    char == ' ' -> activate(selectedControl, selectable.size)
                    char == 'n' || char == 'N' -> advance()
                    char == 'b' || char == 'B' -> { retreat(); Outcome.None }
                    else -> Outcome.None
                }
            }
            else -> Outcome.None
        }
    }

    /**
     * While the dialog is open, every key other than EOF and Ctrl+C goes here and none reach the
     * step's controls.
     */
    private fun handleConfirmingKey(stroke: KeyStroke): Outcome =
        when (stroke.keyType) {
            KeyType.Escape -> {
                confirming = false
                Outcome.None
            }

            KeyType.Tab, KeyType.ArrowDown, KeyType.ArrowRight -> {
                // Clamped rather than wrapped: moving forward from CANCEL stays on CANCEL, and
                // moving back from FOR_NOW stays on FOR_NOW.
                skipChoice = SkipChoice.entries[(skipChoice.ordinal + 1)
                    .coerceAtMost(SkipChoice.entries.lastIndex)]
                Outcome.None
            }

            KeyType.ReverseTab, KeyType.ArrowUp, KeyType.ArrowLeft -> {
                skipChoice = SkipChoice.entries[(skipChoice.ordinal - 1).coerceAtLeast(0)]
                Outcome.None
            }

            KeyType.Enter -> confirmSkip()

            KeyType.Character -> {
                val char = stroke.character
                if (char == ' ') confirmSkip() else Outcome.None
            }

            else -> Outcome.None
        }

    private fun confirmSkip(): Outcome {
        // The dialog closes for every choice; CANCEL only closes it and keeps the current step.
        confirming = false
        return when (skipChoice) {
            SkipChoice.FOR_NOW -> Outcome.SkipForNow
            SkipChoice.DONT_SHOW_AGAIN -> Outcome.Finished
            SkipChoice.CANCEL -> Outcome.None
        }
    }

    private fun moveSelection(c: Control?, dir: Int) {
        when (c) {
            is Control.Picker -> c.onSelect((c.selected + dir + c.options.size) % c.options.size)
            is Control.Toggle -> c.onToggle(dir > 0)
            else -> {}
        }
    }

    /**
     * Enter or space on an Action returns whatever outcome its `run` produces; on a text field it
     * moves focus forward, like Tab.
     */
    private fun activate(c: Control?, selectableCount: Int): Outcome = when (c) {
        is Control.Toggle -> { c.onToggle(!c.checked); Outcome.None }
        is Control.Action -> c.run()
        is Control.Picker -> { moveSelection(c, 1); Outcome.None }
        is Control.TextField -> {
            if (selectableCount > 0) selectedIndex = (selectedIndex + 1) % selectableCount
            Outcome.None
        }
        else -> Outcome.None
    }

    /**
     * A single interactive element on an onboarding step.
     */
    sealed interface Control {

        /** Display-only body text. */
        data class Text(val text: String, val quiet: Boolean = true) : Control

        /** Section header. */
        data class Heading(val text: String) : Control

        /** On/off toggle. */
        data class Toggle(val title: String, val checked: Boolean, val subtitle: String? = null, val onToggle: (Boolean) -> Unit) : Control

        /** A card that fires an action. */
        data class Action(val label: String, val detail: String? = null, val run: () -> Outcome) : Control

        /** Option picker; left/right cycles through the options. */
        data class Picker(
            val title: String,
            val subtitle: String?,
            val options: List<String>,
            val selected: Int,
            val onSelect: (Int) -> Unit,
        ) : Control

        /** Inline single-line text field. */
        data class TextField(
            val label: String,
            val placeholder: String,
            val value: String,
            val onChange: (String) -> Unit,
        ) : Control
    }

    /**
     * Declaration order sets the dialog's navigation order, since `handleConfirmingKey` steps
     * through `ordinal`.
     */
    enum class SkipChoice(val label: String) {
        FOR_NOW("Skip for now"),
        DONT_SHOW_AGAIN("Don't show again"),
        CANCEL("Cancel"),
    }

    /**
     * Results `handleKey`, `advance` and action callbacks hand back to the caller; `None` means
     * nothing beyond the internal state change.
     */
    sealed interface Outcome {
        data object None : Outcome
        data object SkipForNow : Outcome
        data object Finished : Outcome
        data object StartListening : Outcome
        data class Open(val screen: Tab) : Outcome
        data object Quit : Outcome
    }

    companion object {

        /** Reads the setup wizard flags from the settings. */
        fun DesktopSettings.toSetupWizardKeys(): SetupWizardKeys =
            SetupWizardKeys(
                pending = setupWizardPending,
                completed = setupWizardCompleted,
                skippedInLaunch = setupWizardSkippedInLaunch,
            )

        /**
         * Returns a copy with the three wizard flags replaced from `state`, the reverse of
         * `toSetupWizardKeys`; other settings are carried over.
         */
        fun DesktopSettings.applySetupWizardKeys(state: SetupWizardKeys): DesktopSettings =
            copy(
                setupWizardPending = state.pending,
                setupWizardCompleted = state.completed,
                setupWizardSkippedInLaunch = state.skippedInLaunch,
            )

        // Title shown for a page.
        fun titleFor(page: SetupPage, savedFindingsCount: Int): String = when (page) {
            SetupPage.WELCOME -> "You are connected"
            SetupPage.SCROBBLING -> "Scrobbling"
            SetupPage.PLAYBACK -> "Playback"
            SetupPage.LYRICS -> "Lyrics"
            SetupPage.MAKE_IT_YOURS -> "Make it yours"
            SetupPage.SIZE_AND_SHAPE -> "Size and shape"
            SetupPage.MOTION_AND_COLOR -> "Motion and color"
            SetupPage.IMPORT_HISTORY -> "Load your listening history from"
            // The only title that depends on `savedFindingsCount`; the other pages use fixed
            // strings.
            SetupPage.WORTH_KNOWING_ABOUT ->
                PageLabels.findings(savedFindingsCount)
        }
    }
}
