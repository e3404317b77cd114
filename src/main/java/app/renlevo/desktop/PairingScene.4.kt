package app.renlevo.desktop

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.text.style.TextAlign

@Composable
private fun ServerAddressSection(
    state: PairingFormState,
    onStateChange: (PairingFormState) -> Unit,
    localAddressFocus: FocusRequester,
    colours: DesktopColors,
    nextFieldFocus: FocusRequester,
    scope: AnimatedVisibilityScope,
) {
    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(Dimens.spacing.small),
    ) {
        // The focus-loss lambda is remembered without keys, so it keeps the nextFieldFocus from
        // the first composition; a different requester passed later is not used.
        LabeledField(
            label = "Alternative address (home network)",
            placeholder = "http://192.168.x.x:4533",
            value = state.localUrl,
            onValueChange = { onStateChange(state.copy(localUrl = it)) },
            focusRequester = localAddressFocus,
            // Moves focus on to the following field.
            onFocusLost = remember { { nextFieldFocus.requestFocus() } },
        )
        Text(
            text = "Optional. RenleVo uses it at home and the main address everywhere else.",
            style = AppTypography.body,
            color = colours.textTertiary,
            modifier = Modifier.fillMaxWidth(),
        )
    }
}

/**
 * Copies from the state passed in, so the caller must pass the current state, or edits made since
 * then are overwritten.
 */
private fun updateApiKey(onStateChange: (PairingFormState) -> Unit, state: PairingFormState, value: String) {
    onStateChange(state.copy(apiKey = value))
}

// Submits only while no pairing attempt is running.
private fun submitAfterApiKey(busy: Boolean, onSubmit: () -> Unit) {
    if (!busy) {
        onSubmit()
    }
}

/**
 * Changes only username; every other field keeps the value from the state passed in.
 */
private fun updateUsername(onStateChange: (PairingFormState) -> Unit, state: PairingFormState, value: String) {
    onStateChange(state.copy(username = value))
}

private fun focusNextField(requester: FocusRequester) {
    requester.requestFocus()
}

private fun updatePassword(onStateChange: (PairingFormState) -> Unit, state: PairingFormState, value: String) {
    onStateChange(state.copy(password = value))
}

// Submits only while no pairing attempt is running.
private fun submitAfterPassword(busy: Boolean, onSubmit: () -> Unit) {
    if (!busy) {
        onSubmit()
    }
}

/**
 * Flips only the mode flag, so the API key and the username and password all stay in the state
 * after switching.
 */
private fun toggleApiKeyMode(onStateChange: (PairingFormState) -> Unit, state: PairingFormState) {
    onStateChange(state.copy(usesApiKey = !state.usesApiKey))
}

@Composable
private fun CenteredMessage(
    colours: DesktopColors,
    text: String,
) {
    Text(
        text = text,
        style = AppTypography.caption,
        color = colours.textSecondary,
        textAlign = TextAlign.Center,
        modifier = Modifier.fillMaxWidth(),
    )
}

private fun openSelfHostedGuide(openUrl: (String) -> Unit) {
    openUrl("https://music.example/self-hosted-spotify")
}

/**
 * Writing the value of a MutableState makes composables that read it recompose.
 */
private fun toggleVisibility(state: MutableState<Boolean>) {
    state.value = !state.value
}

@Composable
private fun AdvancedPairingContent(
    state: PairingFormState,
    onStateChange: (PairingFormState) -> Unit,
) {
    // Headers are placed above the client certificate section.
    Column(
        modifier = Modifier.fillMaxWidth().padding(top = Dimens.spacing.large),
        verticalArrangement = Arrangement.spacedBy(Dimens.spacing.medium),
    ) {
        AdvancedHeadersSection(state, onStateChange, true)
        ClientCertificateSection(state, onStateChange, true)
    }
}

private fun toggleExpanded(state: MutableState<Boolean>) {
    state.value = !state.value
}
