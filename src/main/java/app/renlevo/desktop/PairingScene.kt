package app.renlevo.desktop

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.Image
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import app.renlevo.android.model.UrlValidator

private val formWidth = 520.dp

@Composable
fun PairingScene(
    state: PairingFormState,
    onStateChange: (PairingFormState) -> Unit,
    onConnect: () -> Unit,
    isConnecting: Boolean,
    errorMessage: String?,
    onDone: () -> Unit = {},
    errorDetails: String? = null,
    onOpenGuide: (String) -> Unit = {}
) {
    val colors = DesktopThemeColors.current
    // Remembered so each requester survives recomposition and stays bound to the same field; a new
    // instance per pass would detach focus requests.
    val urlFocus = remember { FocusRequester() }
    val hostFocus = remember { FocusRequester() }
    val portFocus = remember { FocusRequester() }
    val passwordFocus = remember { FocusRequester() }

    // Focus the server URL field on first show; the request may fail before the node is attached.
    LaunchedEffect(Unit) {
        runCatching { urlFocus.requestFocus() }
    }

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(colors.canvas),
        contentAlignment = Alignment.Center
    ) {
        // The width is fixed and the column scrolls vertically, so a short window can still reach
        // the Connect button.
        Column(
            modifier = Modifier
                .width(formWidth)
                .verticalScroll(rememberScrollState())
                .padding(vertical = Dimens.spacing.xl),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(Dimens.spacing.md)
        ) {
            Image(
                painter = painterResource("renlevo-logo.png"),
                contentDescription = "RenleVo",
                modifier = Modifier
                    .size(56.dp)
                    .clip(RoundedCornerShape(13.dp))
            )
            Text(
                text = "RenleVo",
                style = AppTypography.titleLarge,
                color = colors.textPrimary
            )
            Text(
                text = "Connect to your Navidrome server",
                style = AppTypography.bodyLarge,
                color = colors.textSecondary
            )
            Box(modifier = Modifier.size(Dimens.spacing.md))

            // Recomputed on every recomposition from state.serverUrl. It decides both whether the
            // address section is shown and where Enter in the URL field sends focus.
            val isUrlValid = UrlValidator.isValidUrl(state.serverUrl)

            LabeledField(
                label = "Server URL",
                placeholder = "http://your-ip-address:4533",
                value = state.serverUrl,
                onValueChange = { updateAddressText(onStateChange, state, it) },
                focusRequester = urlFocus,
                onSubmit = { focusAfterServerUrl(isUrlValid, hostFocus, portFocus) },
                onDone = onDone
            )

            // The section only appears once the URL passes validation. This scope is passed on as
            // animatedVisibilityScope so the section can join the enter and exit animation.
            AnimatedVisibility(visible = isUrlValid) {
                serverAddressSection(
                    state = state,
                    onStateChange = onStateChange,
                    hostFocus = hostFocus,
                    colors = colors,
                    portFocus = portFocus,
                    animatedVisibilityScope = this
                )
            }

            // Both credential branches bind portFocus, the same requester handed to
            // serverAddressSection and focusAfterServerUrl, so focus moved there lands on the
            // first credential field.
            if (state.usesApiKey) {
                LabeledField(
                    label = "API key",
                    placeholder = "Your Navidrome API key",
                    value = state.apiKey,
                    onValueChange = { updateApiKeyText(onStateChange, state, it) },
                    isPassword = true,
                    focusRequester = portFocus,
                    onSubmit = { runUnlessSet(isConnecting, onConnect) }
                )
            } else {
                LabeledField(
                    label = "Username",
                    placeholder = "Your Navidrome username",
                    value = state.username,
                    onValueChange = { updateUsernameText(onStateChange, state, it) },
                    focusRequester = portFocus,
                    onSubmit = { requestInitialFocus(passwordFocus) }
                )
                // Enter here goes through runUnlessConnecting rather than calling onConnect
                // directly, because the button's disabled state does not guard keyboard submits.
                LabeledField(
                    label = "Password",
                    placeholder = "••••••••",
                    value = state.password,
                    onValueChange = { onPasswordChanged(onStateChange, state, it) },
                    isPassword = true,
                    focusRequester = passwordFocus,
                    onSubmit = { runUnlessConnecting(isConnecting, onConnect) }
                )
            }

            Column(
                modifier = Modifier.fillMaxWidth(),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.spacedBy(2.dp)
            ) {
                // The label names the mode a click switches to, so it reads the opposite of
                // state.usesApiKey.
                Text(
                    text = if (state.usesApiKey) {
                        "Sign in with username and password"
                    } else {
                        "Sign in with an API key"
                    },
                    style = AppTypography.label,
                    color = colors.elevated,
                    modifier = Modifier.linkClickable {
                        toggleSecureFlag(onStateChange, state)
                    }
                )
                // The hint appears only in username and password mode, and only when the server
                // advertises API key support.
                if (state.serverAdvertisesApiKeys && !state.usesApiKey) {
                    Text(
                        text = "This server accepts API keys.",
                        style = AppTypography.label,
                        color = colors.textTertiary
                    )
                }
            }

            advancedPairingSection(state = state, onStateChange = onStateChange)

            // Details are shown only with a message. errorDetails alone renders nothing.
            errorMessage?.let { message ->
                SelectionContainer {
                    centeredText(colors, message)
                }
                errorDetails?.let { details ->
                    copyFailureDetails(details)
                }
            }

            Box(modifier = Modifier.size(Dimens.spacing.small))

            // Disabled while connecting, so a second click cannot start another connect attempt.
            primaryButton(
                label = if (isConnecting) "Connecting…" else "Connect",
                onClick = onConnect,
                enabled = !isConnecting
            )

            Text(
                text = "No server yet?",
                style = AppTypography.label,
                color = colors.elevated,
                modifier = Modifier
                    .clip(RoundedCornerShape(AppShapes.medium))
                    .linkClickable {
                        openSelfHostedGuide(onOpenGuide)
                    }
                    .padding(horizontal = Dimens.spacing.small, vertical = 2.dp)
            )

            Box(modifier = Modifier.size(Dimens.spacing.md))

            Text(
                text = "Your credentials stay on this computer and are never sent anywhere except your own server.",
                style = AppTypography.label,
                color = colors.textTertiary,
                modifier = Modifier.fillMaxWidth(),
                textAlign = TextAlign.Center
            )
        }
    }
}
