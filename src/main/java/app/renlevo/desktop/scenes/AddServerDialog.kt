/*
 * Shows a modal card for signing in to another server. It keeps the URL, username, password and
 * the extra header and certificate settings together in one PairingFormState held in local state.
 * Each field and sub-section writes back by replacing the whole form with an edited copy, so one
 * value drives both the inputs and the enable rule. Submitting passes the form and a completion
 * callback to onConnect, and the edit controls stay locked until that callback arrives. The
 * callback then either closes the dialog through onDismiss or keeps it open and shows the returned
 * failure.
 */
package app.renlevo.desktop.scenes

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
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
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp

import app.renlevo.desktop.PairingFormState
import app.renlevo.desktop.ConnectFailure
import app.renlevo.desktop.DesktopThemeColors
import app.renlevo.desktop.AppTypography
import app.renlevo.desktop.onPress
import app.renlevo.desktop.withContentDescription
import app.renlevo.desktop.AdvancedHeadersSection
import app.renlevo.desktop.ClientCertificateSection
import app.renlevo.desktop.CopyFailureDetails

/**
 * The caller owns the actual connection. If onConnect never calls its callback, connecting stays
 * true and the fields, Cancel and backdrop dismissal all stay disabled.
 */
@Composable
fun AddServerDialog(
    onConnect: (PairingFormState, (ConnectFailure?) -> Unit) -> Unit,
    onDismiss: () -> Unit
) {
    val colors = DesktopThemeColors.getColors()
    // remember keeps the form across recompositions, but it starts empty again each time the
    // dialog enters composition.
    var form by remember { mutableStateOf(PairingFormState()) }
    var connecting by remember { mutableStateOf(false) }
    // Holds the failure from the latest attempt only. connect clears it before each new try.
    var notice by remember { mutableStateOf<ConnectFailure?>(null) }

    val serverFocus = remember { FocusRequester() }
    val usernameFocus = remember { FocusRequester() }
    val passwordFocus = remember { FocusRequester() }

    val canConnect = form.serverUrl.isNotBlank() && form.username.isNotBlank() && form.password.isNotEmpty() && !connecting

    fun connect() {
        // The button is disabled when canConnect is false, but the password field's Go action can
        // still fire, so connect rechecks the rule itself.
        if (!canConnect) return
        connecting = true
        // Hides the previous error while the new attempt runs, so a stale message is never shown
        // next to "Signing in…".
        notice = null
        // A null failure means the sign-in succeeded and the dialog can close.
        onConnect(form) { reason ->
            connecting = false
            if (reason == null) {
                onDismiss()
            } else {
                notice = reason
            }
        }
    }

    LaunchedEffect(Unit) {
        // requestFocus can throw if the field's requester is not attached yet. The error is
        // dropped, so the dialog still opens, just without initial focus.
        runCatching { serverFocus.requestFocus() }
    }

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.Black.copy(alpha = 0.5f))
            .onPress {
                // Clicking the dimmed backdrop acts like Cancel and, like Cancel, is ignored while
                // an attempt is in flight.
                if (!connecting) {
                    onDismiss()
                }
            },
        contentAlignment = Alignment.Center
    ) {
        Column(
            modifier = Modifier
                .width(460.dp)
                .heightIn(max = 520.dp)
                .shadow(24.dp, RoundedCornerShape(12.dp))
                .clip(RoundedCornerShape(12.dp))
                .background(colors.chrome)
                .border(1.dp, colors.focused, RoundedCornerShape(12.dp))
                // Swallows presses so clicks inside the card don't dismiss the dialog.
                .onPress { }
                .padding(20.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
            horizontalAlignment = Alignment.Start
        ) {
            Text("Add New Server", color = colors.textPrimary, style = AppTypography.title)
            Text(
                "The server connected now is saved first, so you can switch back to it from Saved Servers.",
                color = colors.textSecondary,
                style = AppTypography.caption
            )

            // weight with fill = false lets the form shrink and scroll inside the 520dp height
            // cap. The title, footer note and buttons outside it stay visible.
            Column(
                modifier = Modifier
                    .weight(1f, fill = false)
                    .verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(10.dp),
                horizontalAlignment = Alignment.Start
            ) {
                OutlinedTextField(
                    value = form.serverUrl,
                    onValueChange = { form = form.copy(serverUrl = it) },
                    modifier = Modifier.withContentDescription("Server URL").fillMaxWidth().focusRequester(serverFocus),
                    enabled = !connecting,
                    label = { Text("Server URL") },
                    singleLine = true,
                    keyboardOptions = KeyboardOptions(imeAction = ImeAction.Next),
                    keyboardActions = KeyboardActions(onNext = { usernameFocus.requestFocus() })
                )
                OutlinedTextField(
                    value = form.username,
                    onValueChange = { form = form.copy(username = it) },
                    modifier = Modifier.withContentDescription("Username").fillMaxWidth().focusRequester(usernameFocus),
                    enabled = !connecting,
                    label = { Text("Username") },
                    singleLine = true,
                    keyboardOptions = KeyboardOptions(imeAction = ImeAction.Next),
                    keyboardActions = KeyboardActions(onNext = { passwordFocus.requestFocus() })
                )
                OutlinedTextField(
                    value = form.password,
                    onValueChange = { form = form.copy(password = it) },
                    modifier = Modifier.withContentDescription("Password").fillMaxWidth().focusRequester(passwordFocus),
                    enabled = !connecting,
                    label = { Text("Password") },
                    singleLine = true,
                    visualTransformation = PasswordVisualTransformation(),
                    keyboardOptions = KeyboardOptions(imeAction = ImeAction.Go),
                    keyboardActions = KeyboardActions(onGo = { connect() })
                )

                // Both sections get the current form and a setter that replaces it. Their edits
                // feed the same state the text fields and canConnect read.
                AdvancedHeadersSection(form, { form = it })
                ClientCertificateSection(form, { form = it })

                // A selection container makes the failure text selectable for copying. The
                // copy-details control appears only when the failure carries a report.
                notice?.let { shown ->
                    SelectionContainer {
                        Text(
                            shown.shown,
                            color = colors.destructive,
                            style = AppTypography.caption
                        )
                    }
                    shown.report?.let { report -> CopyFailureDetails(report) }
                }
            }

            Text(
                "Playback stops and the app reconnects as the new account.",
                color = colors.textTertiary,
                style = AppTypography.caption
            )

            Row(
                modifier = Modifier.fillMaxWidth().padding(top = 6.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Start
            ) {
                // The weighted spacer takes the free width and pushes both buttons to the right
                // edge.
                Spacer(modifier = Modifier.weight(1f))
                TextButton(
                    onClick = onDismiss,
                    enabled = !connecting
                ) {
                    Text("Cancel", color = colors.textSecondary)
                }
                TextButton(
                    onClick = ::connect,
                    enabled = canConnect
                ) {
                    Text(
                        if (connecting) "Signing in…" else "Sign In and Switch",
                        color = if (canConnect) colors.resolvedAccentSolid else colors.textTertiary
                    )
                }
            }
        }
    }
}
