/*
 * The window's setup wizard and Settings' account rows reuse the terminal client's SetupController
 * and its OnboardingFlow navigator: the controller supplies each page's controls, and SetupControl
 * draws each one as a Compose widget. Window buttons are turned into lanterna key strokes for
 * SetupController.handleKey, or into navigator calls, and every resulting Outcome passes through
 * one handler that persists settings and then closes or navigates. Settings are written by
 * launching a coroutine on the view-model's settings store. A tick counter, bumped by each press
 * and each controller message, is a key of the remembered control list, so a press that changes no
 * settings still rebuilds the list.
 */
package app.renlevo.desktop

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import app.renlevo.android.model.InstallationIdHolder
import app.renlevo.android.model.SetupWizardActions
import app.renlevo.android.model.SetupWizardKeys
import app.renlevo.desktop.scenes.FilterField
import app.renlevo.desktop.tui.OnboardingFlow
import app.renlevo.desktop.tui.OnboardingFlow.Companion.applySetupWizardKeys
import app.renlevo.desktop.tui.OnboardingFlow.Companion.toSetupWizardKeys
import app.renlevo.desktop.tui.SetupController
import app.renlevo.desktop.tui.SetupScreenRenderer
import app.renlevo.desktop.tui.Theme
import kotlinx.coroutines.launch

/**
 * The setup wizard in the window: the pages of [SetupController] in [app.renlevo.desktop.scenes.SetupPage]
 * order, each page's controls drawn as the window's rows, switches, choices and buttons. Finishing
 * marks setup done; skipping keeps it waiting for the next start, as the terminal client does.
 */
@Composable
internal fun SetupWizard(vm: DesktopViewModel, onClose: () -> Unit) {
    val colors = DesktopThemeColors.current
    val scope = rememberCoroutineScope()
    val settings by vm.settingsStore.state.collectAsState()
    val accounts by vm.enrichment.collectAsState()
    // Last.fm's approval link, once Connect has asked for it, is shown on the page at once.
    val lastFmAuthUrl by vm.lastFmAuthUrl.collectAsState()
    // Holds the last text the controller reported; it is drawn under the controls until the next
    // press clears it.
    var message by remember { mutableStateOf<String?>(null) }
    // Counts presses and messages only so that the remembered controls below recompute; its value
    // is never read.
    var tick by remember { mutableStateOf(0) }
    val setup = remember {
        // Built once per composition, with a true-color theme; the message callback ignores its
        // second argument and bumps tick so the page redraws with the new text.
        SetupController(vm, { Theme(Theme.ColorMode.TRUE_COLOR) }, scope, { text, _ -> message = text; tick++ }, {})
    }
    // The navigator is read fresh on every recomposition for the step, confirmation and last-step
    // state.
    val flow = setup.navigator
    val store: ((SetupWizardKeys) -> SetupWizardKeys) -> Unit = { change ->
        scope.launch { vm.settingsStore.update { it.applySetupWizardKeys(change(it.toSetupWizardKeys())) } }
    }
    // A message belongs to the attempt that gave it: each new press clears it, so a failed Connect's stays only until the next.
    val handle: (OnboardingFlow.Outcome) -> Unit = { outcome ->
        tick++; message = null
        when (outcome) {
            // Nothing beyond the reset of tick and message already done above.
            OnboardingFlow.Outcome.None -> Unit
            // store only launches the write, so onClose runs before the completed mark is saved.
            OnboardingFlow.Outcome.Finished -> { store(SetupWizardActions::markCompleted); onClose() }
            // Both record the skip with this installation's instance id; SetupWizardFirstShow
            // compares that field with the same id and does not raise the wizard while they match.
            OnboardingFlow.Outcome.SkipForNow, OnboardingFlow.Outcome.StartListening -> {
                store { SetupWizardActions.markSkippedInLaunch(it, InstallationIdHolder.instanceId) }
                onClose()
            }
            is OnboardingFlow.Outcome.Open -> { onClose(); vm.navigate(outcome.screen.target ?: NavDestination.SETTINGS) }
            // Closes without writing any setting, so pending and completed stay as they were.
            OnboardingFlow.Outcome.Quit -> onClose()
        }
    }
    // Skip asks first, as in the terminal client: Skip for now (back once, at the next start), Don't show again, Cancel.
    val key: (com.googlecode.lanterna.input.KeyType) -> OnboardingFlow.Outcome = { setup.handleKey(com.googlecode.lanterna.input.KeyStroke(it)) }
    // While the skip question is open the page's controls are replaced by the skip notice; the
    // list is rebuilt only when settings, accounts, tick or the Last.fm link change.
    val controls = remember(settings, accounts, tick, lastFmAuthUrl) { if (flow.isConfirming) SetupScreenRenderer.skipNotice else flow.currentControls() }
    val button: @Composable (String, Boolean, () -> Unit) -> Unit = { text, primary, onClick -> primaryButton(text, onClick, primary = primary) }
    // The backdrop dims the window behind the card and fills it, with the card centred.
    Box(Modifier.fillMaxSize().background(Color.Black.copy(alpha = 0.5f)).onPress {}, contentAlignment = Alignment.Center) {
        Column(
            Modifier.width(600.dp).onPress {}.clip(RoundedCornerShape(AppShapes.cardRadius)).background(colors.chrome).padding(Dimens.pagePadding),
            verticalArrangement = Arrangement.spacedBy(Dimens.small),
        ) {
            // stepIndex starts at zero, so index 0 of 5 steps reads "Step 1 of 5".
            Text("Step ${flow.stepIndex + 1} of ${flow.stepCount}", color = colors.textTertiary, style = AppTypography.caption)
            // The title depends on how many Action controls the page has.
            Text(if (flow.isConfirming) "Skip setup?" else OnboardingFlow.titleFor(flow.currentStep, controls.count { it is OnboardingFlow.Control.Action }),
                color = colors.textPrimary, style = AppTypography.headline)
            // Long pages scroll inside a box of at most 420 dp, so the buttons below stay in view.
            Column(Modifier.heightIn(max = 420.dp).verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(Dimens.small)) {
                for (control in controls) SetupControl(control, handle)
            }
            message?.let { Text(it, color = colors.accentSolid, style = AppTypography.bodySmall) }
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(Dimens.small), verticalAlignment = Alignment.CenterVertically) {
                if (flow.isConfirming) {
                    // One button per skip choice in entry order; only the FOR_NOW choice is drawn
                    // as primary.
                    for (choice in OnboardingFlow.SkipChoice.entries) button(choice.label, choice == OnboardingFlow.SkipChoice.FOR_NOW) {
                        // Picks the choice as a keyboard would: a choice with ordinal 2 sends
                        // ArrowRight twice and then Enter, and only Enter's outcome reaches
                        // handle.
                        repeat(choice.ordinal) { key(com.googlecode.lanterna.input.KeyType.ArrowRight) }
                        handle(key(com.googlecode.lanterna.input.KeyType.Enter))
                    }
                    // Leaves the row so the page buttons are not drawn under the skip choices.
                    return@Row
                }
                // Escape does not close the wizard directly; it opens the skip question above.
                button("Skip", false) { handle(key(com.googlecode.lanterna.input.KeyType.Escape)) }
                Spacer(Modifier.weight(1f))
                // Back goes through the controller as PageUp, the same path as key.
                if (flow.hasPrevious) button("Back", false) { handle(setup.handleKey(com.googlecode.lanterna.input.KeyStroke(com.googlecode.lanterna.input.KeyType.PageUp))) }
                // On the last step advance can return Finished, which handle turns into the
                // completed mark and close.
                button(if (flow.isLastStep) "Finish" else "Next", true) { handle(flow.advance()) }
            }
        }
    }
}

/**
 * Settings' account row of Last.fm ([lastFm]) or ListenBrainz: the setup page's own controls of that service
 * ([SetupController.lastFmAccountControls], [SetupController.listenBrainzAccountControls]), which connect, show the
 * account once linked and disconnect it.
 */
@Composable
internal fun SetupAccountRow(vm: DesktopViewModel, lastFm: Boolean) {
    val scope = rememberCoroutineScope()
    val accounts by vm.enrichment.collectAsState()
    val lastFmAuthUrl by vm.lastFmAuthUrl.collectAsState()
    // Keyed by lastFm, so switching between the two services drops the other service's message.
    var message by remember(lastFm) { mutableStateOf<String?>(null) }
    var tick by remember { mutableStateOf(0) }
    // A new controller is built when the row switches service, so each row holds one controller of
    // its own.
    val setup = remember(lastFm) { SetupController(vm, { Theme(Theme.ColorMode.TRUE_COLOR) }, scope, { text, _ -> message = text; tick++ }, {}) }
    // Rebuilt when the account state, the Last.fm link or tick changes, which is how a connect or
    // disconnect shows up in the row.
    val controls = remember(lastFm, accounts, tick, lastFmAuthUrl) { if (lastFm) setup.lastFmAccountControls() else setup.listenBrainzAccountControls() }
    Column(verticalArrangement = Arrangement.spacedBy(Dimens.small)) {
        // The outcome is discarded here: a press only clears the message and bumps tick, so Open
        // or Finished has no effect in this row.
        for (control in controls) SetupControl(control) { tick++; message = null }
        // Shows the controller's last report, such as a failed connect, below the row's controls.
        message?.let { Text(it, color = DesktopThemeColors.current.accentSolid, style = AppTypography.bodySmall) }
    }
}

/** One control of a setup page. */
@Composable
internal fun SetupControl(control: OnboardingFlow.Control, handle: (OnboardingFlow.Outcome) -> Unit) {
    val colors = DesktopThemeColors.current
    when (control) {
        is OnboardingFlow.Control.Text -> Text(control.text, color = if (control.quiet) colors.textSecondary else colors.textPrimary, style = AppTypography.body)
        is OnboardingFlow.Control.Heading -> Text(control.text, color = colors.textPrimary, style = AppTypography.body.copy(fontWeight = FontWeight.Bold))
        is OnboardingFlow.Control.Toggle -> Row(verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Text(control.title, color = colors.textPrimary, style = AppTypography.body)
                control.subtitle?.let { Text(it, color = colors.textTertiary, style = AppTypography.bodySmall) }
            }
            // After the control's own change, None is handed back so the caller bumps tick and the
            // list is rebuilt with the new checked state.
            Switch(control.checked, { control.onToggle(it); handle(OnboardingFlow.Outcome.None) })
        }
        is OnboardingFlow.Control.Action -> Column(Modifier.fillMaxWidth().clip(RoundedCornerShape(AppShapes.row)).background(colors.elevated)
            .desktopClickable { handle(control.run()) }.padding(Dimens.small)) {
            // An Action row is clickable as a whole, and the Outcome of run goes to the caller's
            // handler.
            Text(control.label, color = colors.accentSolid, style = AppTypography.body)
            control.detail?.let { Text(it, color = colors.textSecondary, style = AppTypography.bodySmall) }
        }
        is OnboardingFlow.Control.Picker -> Column {
            Text(control.title, color = colors.textPrimary, style = AppTypography.body)
            control.subtitle?.let { Text(it, color = colors.textTertiary, style = AppTypography.bodySmall) }
            // Options wrap onto new lines when they do not fit the card's width.
            androidx.compose.foundation.layout.FlowRow(horizontalArrangement = Arrangement.spacedBy(Dimens.small), verticalArrangement = Arrangement.spacedBy(Dimens.small)) {
                // Only the option at the selected index is drawn in the accent color; a selected
                // value outside the options highlights none.
                control.options.forEachIndexed { index, option ->
                    Text(option, color = if (index == control.selected) colors.accentSolid else colors.textPrimary, style = AppTypography.body,
                        modifier = Modifier.background(colors.focused).desktopClickable { control.onSelect(index); handle(OnboardingFlow.Outcome.None) }
                            .padding(horizontal = Dimens.small, vertical = 4.dp))
                }
            }
        }
        is OnboardingFlow.Control.TextField -> Column {
            Text(control.label, color = colors.textPrimary, style = AppTypography.body)
            // Each edit is passed to onChange at once and then reported as None, so the controls
            // recompute as the text changes.
            FilterField(control.value, { control.onChange(it); handle(OnboardingFlow.Outcome.None) }, control.placeholder, width = 400.dp)
        }
    }
}
