package app.renlevo.desktop

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActionScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusState
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.role
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.unit.dp
import javax.swing.JFileChooser
import javax.swing.filechooser.FileNameExtensionFilter

// Body of the client certificate section: import or remove the certificate,
// enter its password and show the last import error.
@Composable
private fun ClientCertificateSectionContent(
    colors: DesktopColors,
    state: PairingFormState,
    onChange: (PairingFormState) -> Unit,
) {
    Text(
        "If your Navidrome is behind mutual TLS (mTLS), import the client certificate it requires. RenleVo will present it on every connection.",
        modifier = Modifier.fillMaxWidth(),
        color = colors.textSecondary,
        style = Typography.caption,
    )
    // A non-null path means a certificate is imported; the password field is hidden then.
    if (state.clientCertificatePath != null) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                "Certificate imported",
                modifier = Modifier.weight(1f),
                color = colors.statusGood,
                style = Typography.body,
            )
            Text(
                "Remove",
                modifier = Modifier
                    .clip(RoundedCornerShape(AppShapes.smallRadius))
                    .clickableNoRipple { removeCertificate(onChange, state) }
                    .padding(horizontal = Dimens.Spacing.medium, vertical = 4.dp),
                color = colors.destructive,
                style = Typography.label,
            )
        }
    } else {
        // The password is only editable before an import. It has to be typed before picking the
        // file, because importPkcs12 gets the state holding it.
        LabeledField(
            label = "Certificate password",
            value = state.clientCertificatePassword,
            hint = "Password for the .p12 file",
            onValueChange = { onPasswordChanged(onChange, state, it) },
            secure = true,
        )
        Text(
            "Import certificate (.p12)",
            modifier = Modifier
                .clip(RoundedCornerShape(AppShapes.smallRadius))
                .clickableNoRipple { pickCertificate(onChange, state) }
                .padding(horizontal = Dimens.Spacing.medium, vertical = 4.dp),
            color = colors.textPrimary,
            style = Typography.label,
        )
    }
    state.clientCertificateError?.let {
        Text(it, color = colors.destructive, style = Typography.caption)
    }
}

private fun toggleState(state: MutableState<Boolean>) {
    setChecked(state, !isChecked(state))
}

// Clears the imported certificate together with its password, error and details.
private fun removeCertificate(
    onChange: (PairingFormState) -> Unit,
    state: PairingFormState
) {
    // The password is cleared with the path, so a later import never silently reuses the old
    // password.
    onChange(
        state.copy(
            clientCertificatePath = null,
            clientCertificatePassword = "",
            clientCertificateError = null,
            clientCertificateInfo = null,
        ),
    )
}

private fun onPasswordChanged(
    onChange: (PairingFormState) -> Unit,
    state: PairingFormState,
    newValue: String
) {
    onChange(state.copy(clientCertificatePassword = newValue))
}

private fun pickCertificate(
    onChange: (PairingFormState) -> Unit,
    state: PairingFormState
) {
    val chooser = JFileChooser()
    chooser.dialogTitle = "Choose a client certificate"
    chooser.fileFilter = FileNameExtensionFilter("PKCS#12 certificate (*.p12, *.pfx)", "p12", "pfx")
    // The dialog is modal and blocks until closed. With a null parent it has no owner window.
    val selection = chooser.showOpenDialog(null)
    // Cancel or a dialog error leaves the form unchanged.
    if (selection == JFileChooser.APPROVE_OPTION) {
        // Any import failure should reach the user through clientCertificateError, which is shown
        // below in both branches.
        onChange(state.importPkcs12(chooser.selectedFile.absolutePath))
    }
}

/**
 * For example, title "Server" with expanded false reads "Server, collapsed".
 */
private fun expandableSemantics(
    title: String,
    expanded: Boolean,
): SemanticsPropertyReceiver.() -> Unit = {
    role = Role.Button
    contentDescription = "$title, ${if (expanded) "expanded" else "collapsed"}"
}

// Semantics block that sets nothing.
private fun noSemantics(): SemanticsPropertyReceiver.() -> Unit = { }

private fun wasFocused(state: MutableState<Boolean>): Boolean = state.value

private fun setWasFocused(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

/**
 * A null callback makes the Done action do nothing.
 */
private fun onKeyboardDone(onDone: (() -> Unit)?, scope: KeyboardActionScope) {
    onDone?.invoke()
}

private fun onKeyboardGo(onGo: (() -> Unit)?, scope: KeyboardActionScope) {
    onGo?.invoke()
}

// Calls onLost once a field that had focus loses it.
private fun onFocusLost(onLost: () -> Unit, wasFocusedState: MutableState<Boolean>, focus: FocusState) {
    // Check before storing the new flag, so the first focus event, with no earlier focus, never
    // fires onLost. A later loss fires it exactly once.
    if (wasFocused(wasFocusedState) && !focus.isFocused) onLost()
    // Always store the current focus, or a second focus-then-blur cycle would be missed or
    // reported twice.
    setWasFocused(wasFocusedState, focus.isFocused)
}

private fun isCopied(state: MutableState<Boolean>): Boolean = state.value

private fun setCopied(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

/**
 * The copied flag is only set here, never reset.
 */
private fun copyToClipboard(clipboard: ClipboardManager, text: String, copiedState: MutableState<Boolean>) {
    clipboard.setText(AnnotatedString(text))
    setCopied(copiedState, true)
}
