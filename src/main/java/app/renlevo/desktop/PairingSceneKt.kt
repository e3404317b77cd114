package app.renlevo.desktop

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import app.renlevo.android.api.TlsConfigurator
import app.renlevo.android.model.ServerConfigManager
import java.io.ByteArrayInputStream
import java.io.File
import java.util.Base64

@Composable
fun AdvancedPairingSection(
    form: PairingFormState,
    onChange: (PairingFormState) -> Unit,
) {
    // A single, default-collapsed "Advanced" disclosure that holds the optional
    // custom HTTP headers and the optional client-certificate (mTLS) identity.
    var expanded by remember { mutableStateOf(false) }
    disclosureSection(
        title = "Advanced: headers, client certificate",
        expanded = expanded,
        onToggle = { expanded = !expanded },
    ) {
        // Each nested section keeps its own collapsed state, so opening the outer disclosure
        // leaves both of them closed.
        AdvancedHeadersSection(form, onChange)
        ClientCertificateSection(form, onChange)
    }
}

/**
 * "Advanced: custom HTTP headers" disclosure.
 */
@Composable
fun AdvancedHeadersSection(
    form: PairingFormState,
    onChange: (PairingFormState) -> Unit,
    forceOpen: Boolean = false,
) {
    val colors = DesktopThemeColors.colors
    val (expanded, setExpanded) = remember { mutableStateOf(false) }
    disclosureSection(
        title = "Advanced (custom HTTP headers)",
        expanded = expanded,
        onToggle = { setExpanded(!expanded) },
        forceOpen = forceOpen,
    ) {
        AdvancedHeadersFields(colors, form, onChange)
    }
}

/** Imports a PKCS #12 (.p12/.pfx) file, returning the updated form (with the cert attached or an error). */
fun importPkcs12(form: PairingFormState, path: String): PairingFormState {
    // An unreadable or missing file gives null here and takes the error branch instead of
    // throwing.
    val bytes: ByteArray? = runCatching { File(path).readBytes() }.getOrNull()
    // The key entry is checked with the password already in the form, so the password must be
    // entered before importing. A later password change does not re-check the held bytes.
    return if (
        bytes != null &&
        TlsConfigurator.containsKeyEntry(
            ByteArrayInputStream(bytes),
            form.clientCertificatePassword,
        )
    ) {
        // Retain the bytes (base64) so the mTLS identity can be built from them.
        val base64 = Base64.getEncoder().encodeToString(bytes)
        form.copy(clientCertificatePath = path, clientCertificateError = null, heldCertificateBase64 = base64)
    } else {
        // A failed import also drops any certificate from an earlier import, so toClientIdentity
        // returns null instead of carrying a stale identity.
        form.copy(
            clientCertificatePath = null,
            clientCertificateError = "Could not import. Check the password and that it is a .p12 / .pfx file.",
            heldCertificateBase64 = null,
        )
    }
}

/**
 * The mTLS client-certificate identity to carry into a server config, built only from the imported certificate bytes
 * and its password. [null] when no certificate is attached.
 */
fun PairingFormState.toClientIdentity(): ServerConfigManager.ClientCertificate? {
    val held = heldCertificateBase64
    // Both fields are needed. A failed import clears both, and a successful one sets both
    // together.
    return if (held != null && clientCertificatePath != null) {
        ServerConfigManager.ClientCertificate(held, clientCertificatePassword)
    } else {
        null
    }
}

/** Client-certificate (mTLS) disclosure. */
@Composable
fun ClientCertificateSection(
    form: PairingFormState,
    onChange: (PairingFormState) -> Unit,
    forceOpen: Boolean = false,
) {
    val colors = DesktopThemeColors.colors
    val (expanded, setExpanded) = remember { mutableStateOf(false) }
    disclosureSection(
        title = "Client certificate (mTLS)",
        expanded = expanded,
        onToggle = { setExpanded(!expanded) },
        forceOpen = forceOpen,
    ) {
        ClientCertificateFields(colors, form, onChange)
    }
}
