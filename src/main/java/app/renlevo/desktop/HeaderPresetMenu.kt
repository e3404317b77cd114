/*
 * Shows an "Add Preset" label that opens a dropdown with one item per AuthScheme entry and reports
 * the chosen headers through onAdd. Picking a scheme other than BASIC_AUTH reports at once.
 * BASIC_AUTH instead opens a credentials dialog, and only its Add button calls onAdd. The menu
 * flag, the dialog flag and the two text fields are remembered state shared between the dropdown
 * and the dialog.
 */
package app.renlevo.desktop

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import app.renlevo.android.model.AuthScheme
import kotlin.collections.listOf

/**
 * onAdd gets name/value pairs and decides what to do with them; headers is only read, and only to
 * filter the non-basic presets.
 */
@Composable
fun HeaderPresetMenu(
    headers: List<String>,
    modifier: Modifier = Modifier,
    onAdd: (List<Pair<String, String>>) -> Unit,
) {
    val colors = DesktopThemeColors.colors
    // Set by pressing the label, and cleared on dismiss or on any item click.
    var menuExpanded by remember { mutableStateOf(false) }
    var customDialogOpen by remember { mutableStateOf(false) }
    // Both fields persist across recompositions while this composable stays in composition, so
    // they are blanked each time BASIC_AUTH is picked.
    var username by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }

    Box(modifier = modifier, contentAlignment = Alignment.TopStart) {
        Text(
            "Add Preset",
            modifier = Modifier
                .clip(RoundedCornerShape(Dimens.Radius.small))
                .onPress { menuExpanded = true }
                .padding(horizontal = Dimens.Spacing.small, vertical = 4.dp),
            color = colors.resolvedAccentSolid,
            style = AppTypography.Typography.label,
        )
        DropdownMenu(expanded = menuExpanded, onDismissRequest = { menuExpanded = false }) {
            // Every scheme in declaration order becomes an item, so a new enum entry appears here
            // automatically and takes the non-basic path.
            AuthScheme.entries.forEach { scheme ->
                DropdownMenuItem(
                    text = {
                        Text(
                            scheme.label,
                            color = colors.textPrimary,
                            style = AppTypography.Typography.body,
                        )
                    },
                    onClick = {
                        menuExpanded = false
                        if (scheme == AuthScheme.BASIC_AUTH) {
                            // Basic auth needs credentials, so ask for them in a dialog first.
                            username = ""
                            password = ""
                            // Blanking the fields before opening means an earlier entry, whether
                            // confirmed or cancelled, never pre-fills the dialog.
                            customDialogOpen = true
                        } else {
                            // Each name that filterMissingHeaders returns is paired with an empty
                            // value, e.g. ["X"] becomes [("X", "")]; an empty result still calls
                            // onAdd with an empty list.
                            onAdd(scheme.filterMissingHeaders(headers).map { it to "" })
                        }
                    },
                )
            }
        }
    }

    // Dismissing or pressing Cancel only closes the dialog, so the typed credentials are never
    // passed to onAdd.
    if (customDialogOpen) {
        AlertDialog(
            onDismissRequest = { customDialogOpen = false },
            confirmButton = {
                TextButton(onClick = {
                    customDialogOpen = false
                    onAdd(listOf(AuthScheme.basicAuthHeader(username, password)))
                }) {
                    // Add passes whatever the two fields hold, including empty text, to
                    // basicAuthHeader and reports exactly one pair.
                    Text("Add", color = colors.resolvedAccentSolid)
                }
            },
            dismissButton = {
                TextButton(onClick = { customDialogOpen = false }) {
                    Text("Cancel", color = colors.resolvedAccentSolid)
                }
            },
            title = {
                Text(
                    AuthScheme.BASIC_AUTH.label,
                    color = colors.textPrimary,
                    style = AppTypography.Typography.body,
                )
            },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(Dimens.Spacing.small)) {
                    Text(
                        "The proxy's username and password, not your Navidrome login.",
                        color = colors.textSecondary,
                        style = AppTypography.Typography.caption,
                    )
                    OutlinedTextField(
                        value = username,
                        onValueChange = { username = it },
                        modifier = Modifier.withContentDescription("Username").fillMaxWidth(),
                        placeholder = { Text("Username") },
                        singleLine = true,
                    )
                    // The transformation only masks what is shown; password state still holds the
                    // plain text that basicAuthHeader receives.
                    OutlinedTextField(
                        value = password,
                        onValueChange = { password = it },
                        modifier = Modifier.withContentDescription("Password").fillMaxWidth(),
                        placeholder = { Text("Password") },
                        visualTransformation = PasswordVisualTransformation(),
                        singleLine = true,
                    )
                }
            },
        )
    }
}
