/*
 * Draws the window's connection banner and the modal sign-in prompt from shared controller state.
 * Both host composables collect the offline setting and the health monitor's state and reason
 * flows, so they recompose whenever any of them changes. The banner host picks between a slim
 * manual-offline strip and a red outage strip. The dialog host shows its overlay only while the
 * server is unreachable for an AUTH reason. The two hosts share one loginDismissed flag: Not Now
 * sets it, and Retry hands it to resumeConnectionFromBlocker. Both strips end in the same rounded
 * pill button, pushed right by a weighted spacer.
 */
package app.renlevo.desktop.scenes

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CloudOff
import androidx.compose.material.icons.filled.PersonOff
import androidx.compose.material.icons.filled.WifiOff
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.width
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.TextButton
import androidx.compose.ui.text.input.PasswordVisualTransformation
import app.renlevo.desktop.submitLoginDialog
import app.renlevo.desktop.resumeConnectionFromBlocker
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.renlevo.desktop.AppController
import app.renlevo.desktop.AppTypography
import app.renlevo.desktop.data.ConnectionState
import app.renlevo.desktop.data.ErrorCategory
import kotlinx.coroutines.launch
import app.renlevo.desktop.Dimens
import app.renlevo.desktop.DesktopThemeColors
import app.renlevo.desktop.onPress

/**
 * Two banner shapes:
 *  - Server or sign-in outage (red gradient, Retry)
 *  - User-enabled Offline mode (slim strip, Turn Off)
 */
@Composable
fun ConnectionBanner(
    message: String,
    onRetry: () -> Unit,
    modifier: Modifier = Modifier,
    isManualOffline: Boolean = false,
    onTurnOff: (() -> Unit)? = null,
    isAuthError: Boolean = false,
    detail: String? = null,
) {
    // Manual offline wins over every other input: message, onRetry, isAuthError and detail are
    // ignored in this branch, so an outage during Offline Mode still shows only the slim strip.
    if (isManualOffline) {
        ManualOfflineStrip(onTurnOff, modifier)
    } else {
        UnreachableStrip(message, onRetry, isAuthError, detail, modifier)
    }
}

/** The window's banner: Offline Mode's strip while it is on, else the outage strip while the server is out of reach. */
@Composable
fun ConnectionBannerHost(vm: AppController, loginDismissed: MutableState<Boolean>) {
    // Offline mode is checked first in the condition below, so the banner appears while it is on
    // even if the health monitor reports the server reachable.
    val offline = vm.settingsStore.state.collectAsState().value.offlineOnly
    val health = vm.healthMonitor.state.collectAsState().value
    // Both click handlers launch their suspend calls in this scope, which is tied to this host's
    // place in the composition.
    val scope = rememberCoroutineScope()
    // Without offline, only an UNREACHABLE state reaches this call, and every other health state
    // renders nothing. A null monitor message falls back to the fixed text. detail is never
    // passed, so from this host the outage strip never shows its third line.
    if (offline || health == ConnectionState.UNREACHABLE) ConnectionBanner(
        message = vm.healthMonitor.message.collectAsState().value ?: "No answer from the server",
        onRetry = { scope.launch { vm.resumeConnectionFromBlocker(loginDismissed) } },
        isManualOffline = offline,
        onTurnOff = { scope.launch { vm.settingsStore.update { it.copy(offlineOnly = false) } } },
        isAuthError = vm.healthMonitor.reason.collectAsState().value == ErrorCategory.AUTH,
    )
}

/** Over a refused sign-in (until Not Now, or the connection is back): the server, the user and a password to sign in again. */
@Composable
fun SignInDialogHost(vm: AppController, loginDismissed: MutableState<Boolean>) {
    val offline = vm.settingsStore.state.collectAsState().value.offlineOnly
    // Both conditions must hold together. An UNREACHABLE state with another reason shows only the
    // banner, and an AUTH reason with any other state shows nothing.
    val refused = vm.healthMonitor.state.collectAsState().value == ConnectionState.UNREACHABLE &&
        vm.healthMonitor.reason.collectAsState().value == ErrorCategory.AUTH
    // Returning before the remember calls below drops the field values whenever the dialog hides.
    // Each new showing therefore starts from the current server config and an empty password.
    // While loginDismissed stays true the dialog stays hidden.
    if (offline || !refused || loginDismissed.value) return
    val config = vm.serverConfig.collectAsState().value
    // remember has no key, so config is read once per showing; a serverConfig change while the
    // dialog is open does not refresh the fields. A null config gives empty strings.
    var host by remember { mutableStateOf(config?.baseUrl.orEmpty()) }
    var user by remember { mutableStateOf(config?.username.orEmpty()) }
    var password by remember { mutableStateOf("") }
    // Whatever errorFlow currently holds is shown under the fields; the text comes from the
    // controller, not from this dialog.
    val error by vm.errorFlow.collectAsState()
    val scope = rememberCoroutineScope()
    val colors = DesktopThemeColors.colors
    // The half-transparent black box fills the parent, dims what lies behind it and centres the
    // fixed-width card.
    Box(Modifier.fillMaxSize().background(Color.Black.copy(alpha = 0.5f)), contentAlignment = Alignment.Center) {
        Column(Modifier.width(400.dp).clip(RoundedCornerShape(12.dp)).background(colors.chrome).padding(20.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            Text("Check your sign-in", color = colors.textPrimary, style = AppTypography.title)
            OutlinedTextField(host, { host = it }, Modifier.fillMaxWidth(), label = { Text("Server URL") }, singleLine = true)
            OutlinedTextField(user, { user = it }, Modifier.fillMaxWidth(), label = { Text("Username") }, singleLine = true)
            OutlinedTextField(password, { password = it }, Modifier.fillMaxWidth(), label = { Text("Password") }, singleLine = true, visualTransformation = PasswordVisualTransformation())
            error?.let { Text(it, color = colors.destructive, style = AppTypography.caption) }
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End) {
                // Not Now only sets the shared flag; the early return above then removes the
                // dialog on the next recomposition.
                TextButton(onClick = { loginDismissed.value = true }) { Text("Not Now", color = colors.textSecondary) }
                // Arguments go in the order user, password, host, unlike the field order on
                // screen. Nothing here closes the dialog after the call; it hides only when
                // offline, the refused condition or loginDismissed changes.
                TextButton(onClick = { scope.launch { vm.submitLoginDialog(user, password, host) } }) { Text("Sign In", color = colors.resolvedAccentSolid) }
            }
        }
    }
}

/**
 * The icon and title switch together on isAuthError, and the monitor message is cut to one
 * monospace line with an ellipsis.
 */
@Composable
private fun UnreachableStrip(
    message: String,
    onRetry: () -> Unit,
    isAuthError: Boolean,
    detail: String?,
    modifier: Modifier,
) {
    Row(
        modifier = modifier
            .fillMaxWidth()
            .background(
                Brush.horizontalGradient(
                    listOf(Color(0xFFC7262E), Color(0xFF941A1F)),
                )
            )
            .padding(horizontal = Dimens.Spacing.horizontalPadding, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(Dimens.Spacing.rowSpacing),
    ) {
        Icon(
            imageVector = if (isAuthError) Icons.Filled.PersonOff else Icons.Filled.CloudOff,
            contentDescription = null,
            modifier = Modifier.size(16.dp),
            tint = Color.White,
        )
        Column(
            verticalArrangement = Arrangement.spacedBy(1.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            Text(
                text = if (isAuthError) "Check your sign-in" else "Can't reach your server",
                color = Color.White,
                style = AppTypography.bodyStyle(),
            )
            Text(
                text = message,
                color = Color.White.copy(alpha = 0.72f),
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                style = AppTypography.captionStyle().copy(fontFamily = FontFamily.Monospace),
            )
            // takeIf turns a whitespace-only detail into null, so it is skipped just like a
            // missing one, and the column keeps two lines.
            detail?.takeIf { it.isNotBlank() }?.let {
                Text(
                    text = it,
                    color = Color.White.copy(alpha = 0.72f),
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    style = AppTypography.captionStyle(),
                )
            }
        }
        // The weighted empty Box takes all leftover width, pinning the pill to the right edge
        // however short the texts are.
        Box(modifier = Modifier.weight(1f))
        BannerPill(
            text = "Retry",
            textColor = Color.White,
            backgroundColor = Color.White.copy(alpha = 0.18f),
            onClick = onRetry,
        )
    }
}

/**
 * This strip offers no retry action; without onTurnOff it is only an icon and a label.
 */
@Composable
private fun ManualOfflineStrip(onTurnOff: (() -> Unit)?, modifier: Modifier) {
    val colors = DesktopThemeColors.colors
    Row(
        modifier = modifier
            .fillMaxWidth()
            .background(colors.elevated)
            .padding(horizontal = Dimens.Spacing.horizontalPadding, vertical = 3.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(Dimens.Spacing.compactSpacing),
    ) {
        Icon(
            imageVector = Icons.Filled.WifiOff,
            contentDescription = null,
            modifier = Modifier.size(10.dp),
            tint = colors.resolvedAccentSolid,
        )
        Text(
            text = "Offline Mode",
            color = colors.textPrimary,
            maxLines = 1,
            style = AppTypography.bodyStyle().copy(fontSize = 11.sp),
        )
        Box(modifier = Modifier.weight(1f))
        // A null onTurnOff drops the pill entirely; ConnectionBannerHost always passes one.
        if (onTurnOff != null) {
            BannerPill(
                text = "Turn Off",
                textColor = colors.accentSolid,
                backgroundColor = colors.accentSolid.copy(alpha = 0.16f),
                onClick = onTurnOff,
                fontSize = 10.sp,
                contentPadding = PaddingValues(horizontal = 8.dp, vertical = 1.dp),
            )
        }
    }
}

/**
 * The defaults fit the outage strip; the offline strip passes 10.sp and tighter padding to match
 * its 3.dp vertical padding.
 */
@Composable
private fun BannerPill(
    text: String,
    textColor: Color,
    backgroundColor: Color,
    onClick: () -> Unit,
    fontSize: TextUnit = AppTypography.captionStyle().fontSize,
    contentPadding: PaddingValues = PaddingValues(horizontal = 10.dp, vertical = 4.dp),
) {
    // clip comes before background so the fill is cut to the shape; RoundedCornerShape(50) means
    // 50 percent corners, which gives fully round ends at any pill width.
    val pillModifier = Modifier
        .clip(RoundedCornerShape(50))
        .background(backgroundColor)
        .onPress(onClick)
        .padding(contentPadding)
    Box(modifier = pillModifier) {
        Text(
            text = text,
            color = textColor,
            maxLines = 1,
            style = AppTypography.captionStyle().copy(
                fontSize = fontSize,
                fontWeight = FontWeight.SemiBold,
            ),
        )
    }
}
