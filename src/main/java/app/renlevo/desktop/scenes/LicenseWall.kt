/*
 * Draws two licensing screens in Compose: a full-screen wall that offers no way back into the app,
 * and a trial reminder card over a dimmed backdrop that the user can leave. Each screen keeps the
 * typed key in its own remembered state. It passes the key to onKeySubmit only when no check is
 * running and the key is not blank. The checking flag and the error message come from the caller,
 * so the result of a submission shows up only through those parameters on a later composition. The
 * wall takes its message from licenceStatusMessage and the reminder takes its headline from
 * trialDaysLeftText. Both screens draw their lower actions with SecondaryWallButton.
 */
package app.renlevo.desktop.scenes

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import app.renlevo.desktop.AppShapes
import app.renlevo.desktop.AppTypography
import app.renlevo.desktop.DesktopThemeColors
import app.renlevo.desktop.Dimens
import app.renlevo.desktop.licensing.LicenseStatus
import app.renlevo.desktop.onPress
import app.renlevo.desktop.primaryButton
import app.renlevo.desktop.withContentDescription

/**
 * The hard licence wall. It has no dismiss action: the user can enter a key,
 * buy (only when the build was not issued to someone), or quit.
 */
@Composable
fun LicenseWall(
    status: LicenseStatus,
    issuedTo: String?,
    checking: Boolean,
    errorMessage: String?,
    onKeySubmit: (String) -> Unit,
    onBuy: () -> Unit,
    onQuit: () -> Unit
) {
    val colors = DesktopThemeColors.current
    // The key survives recomposition but is lost when the wall leaves composition. A submit does
    // not clear it, so after a failed check the key stays in the field for editing.
    var key by remember { mutableStateOf("") }

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(colors.canvas),
        contentAlignment = Alignment.Center
    ) {
        // The card is capped at 460dp so it stays narrow in wide windows and stays centred by the
        // Box.
        Column(
            modifier = Modifier
                .widthIn(max = 460.dp)
                .padding(Dimens.cardPadding),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(Dimens.gap)
        ) {
            Text(
                "RenleVo for Windows",
                color = colors.textPrimary,
                style = AppTypography.title
            )

            // When issuedTo is set, this line ignores the status and shows the test-build text.
            Text(
                text = licenceStatusMessage(status, issuedTo),
                color = colors.textSecondary,
                style = AppTypography.body,
                textAlign = TextAlign.Center
            )

            // Only issued builds show this caption, which quotes the issuedTo string as given.
            if (issuedTo != null) {
                Text(
                    "This build was issued to $issuedTo.",
                    color = colors.textTertiary,
                    style = AppTypography.caption,
                    textAlign = TextAlign.Center
                )
            }

            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = Dimens.sectionGap),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(Dimens.sectionGap)
            ) {
                // The decorationBox draws the placeholder only while the key is empty. It must
                // still call inner(), or the typed text and the cursor would not be drawn.
                BasicTextField(
                    value = key,
                    onValueChange = { key = it },
                    modifier = Modifier
                        .weight(1f)
                        .withContentDescription("Paste your licence key")
                        .clip(RoundedCornerShape(AppShapes.fieldRadius))
                        .background(colors.inputBackground)
                        .padding(horizontal = Dimens.gap, vertical = 10.dp),
                    textStyle = AppTypography.body.copy(color = colors.textPrimary),
                    singleLine = true,
                    cursorBrush = SolidColor(colors.accentSolid),
                    decorationBox = { inner ->
                        if (key.isEmpty()) {
                            Text(
                                "Paste your licence key",
                                color = colors.textTertiary,
                                style = AppTypography.body
                            )
                        }
                        inner()
                    }
                )
                // The button is disabled while checking, and onClick checks the flag again. A
                // blank or whitespace-only key is ignored with no message, while any other key is
                // sent exactly as typed, spaces included.
                primaryButton(
                    text = if (checking) "Checking..." else "Activate",
                    onClick = {
                        if (!checking && key.isNotBlank()) onKeySubmit(key)
                    },
                    enabled = !checking
                )
            }

            // The error text is owned by the caller, and typing a new key does not hide it here.
            if (errorMessage != null) {
                Text(
                    errorMessage,
                    color = colors.destructive,
                    style = AppTypography.caption,
                    textAlign = TextAlign.Center
                )
            }

            Row(
                horizontalArrangement = Arrangement.spacedBy(Dimens.gap),
                verticalAlignment = Alignment.Top
            ) {
                // Issued builds get no Buy button, which leaves Quit as the only secondary action.
                if (issuedTo == null) {
                    SecondaryWallButton("Buy RenleVo", onBuy)
                }
                SecondaryWallButton("Quit", onQuit)
            }
        }
    }
}

/**
 * The branches are tried in order, so issuedTo wins over any status. For example, a Rejected
 * status on an issued build still shows the test-build text, not the rejection reason.
 */
private fun licenceStatusMessage(status: LicenseStatus, issuedTo: String?): String =
    when {
        issuedTo != null -> "This is a test build and needs the licence key it was sent with."
        // The rejection reason from the status is shown word for word.
        status is LicenseStatus.Rejected -> status.reason
        status is LicenseStatus.TrialExpired -> "Your trial has finished. Enter a key to carry on."
        else -> "Enter a licence key to carry on."
    }

/**
 * Turns a Text into a pressable chip. Clip comes before background so the fill gets rounded
 * corners. The padding comes after onPress, so the press area covers the padded chip and not only
 * the glyphs.
 */
@Composable
private fun SecondaryWallButton(label: String, onClick: () -> Unit) {
    val colors = DesktopThemeColors.current
    Text(
        text = label,
        modifier = Modifier
            .clip(RoundedCornerShape(AppShapes.fieldRadius))
            .background(colors.focused)
            .onPress(onClick)
            .padding(horizontal = Dimens.fieldPadding, vertical = 10.dp),
        color = colors.textSecondary,
        style = AppTypography.body
    )
}

/** "1 day left in your trial" / "3 days left in your trial". */
fun trialDaysLeftText(daysLeft: Int): String =
    if (daysLeft == 1) "1 day left in your trial" else "$daysLeft days left in your trial"

/**
 * The soft trial reminder: a modal card over a dimmed backdrop that can be
 * left with "Continue Trial".
 */
@Composable
fun TrialReminder(
    daysLeft: Int,
    checking: Boolean,
    errorMessage: String?,
    onKeySubmit: (String) -> Unit,
    onBuy: () -> Unit,
    onContinue: () -> Unit
) {
    // This key state is separate from the wall's, so text typed in one screen is not carried into
    // the other.
    val colors = DesktopThemeColors.current
    var key by remember { mutableStateOf("") }

    // A press outside the card has no action, so the reminder is left only through Continue Trial,
    // Buy or a key submission handled by the caller.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.Black.copy(alpha = 0.70f))
            // Clicks on the backdrop do nothing.
            .onPress { },
        contentAlignment = Alignment.Center
    ) {
        // The shadow is applied before the clip so it can fall outside the rounded bounds. The
        // border comes after the background so it is drawn on top of the fill.
        Column(
            modifier = Modifier
                .widthIn(max = 460.dp)
                .shadow(24.dp, RoundedCornerShape(AppShapes.cardRadius))
                .clip(RoundedCornerShape(AppShapes.cardRadius))
                .background(colors.chrome)
                .border(1.dp, colors.focused, RoundedCornerShape(AppShapes.cardRadius))
                .onPress { }
                .padding(Dimens.cardPadding),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(Dimens.gap)
        ) {
            Text(
                "RenleVo for Windows",
                color = colors.textTertiary,
                style = AppTypography.caption
            )

            // The number is used as given. For example, 1 gives "1 day left in your trial", 3
            // gives "3 days left in your trial", and 0 gives "0 days left in your trial".
            Text(
                text = trialDaysLeftText(daysLeft),
                color = colors.textPrimary,
                style = AppTypography.title,
                textAlign = TextAlign.Center
            )

            Text(
                text = "Everything is unlocked. Buy RenleVo to keep using it after the trial.",
                color = colors.textSecondary,
                style = AppTypography.body,
                textAlign = TextAlign.Center
            )

            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = Dimens.sectionGap),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(Dimens.sectionGap)
            ) {
                // This field copies the wall's field: the placeholder shows only while the key is
                // empty, and inner() is always drawn.
                BasicTextField(
                    value = key,
                    onValueChange = { key = it },
                    modifier = Modifier
                        .weight(1f)
                        .withContentDescription("Paste your licence key")
                        .clip(RoundedCornerShape(AppShapes.fieldRadius))
                        .background(colors.inputBackground)
                        .padding(horizontal = Dimens.gap, vertical = 10.dp),
                    textStyle = AppTypography.body.copy(color = colors.textPrimary),
                    singleLine = true,
                    cursorBrush = SolidColor(colors.accentSolid),
                    decorationBox = { inner ->
                        if (key.isEmpty()) {
                            Text(
                                "Paste your licence key",
                                color = colors.textTertiary,
                                style = AppTypography.body
                            )
                        }
                        inner()
                    }
                )
                // The same guard as on the wall: no submit while checking, and a blank key is
                // dropped silently.
                primaryButton(
                    text = if (checking) "Checking..." else "Activate",
                    onClick = {
                        if (!checking && key.isNotBlank()) onKeySubmit(key)
                    },
                    enabled = !checking
                )
            }

            // As on the wall, the caller decides when the error appears and when it clears.
            if (errorMessage != null) {
                Text(
                    errorMessage,
                    color = colors.destructive,
                    style = AppTypography.caption,
                    textAlign = TextAlign.Center
                )
            }

            Row(
                horizontalArrangement = Arrangement.spacedBy(Dimens.gap),
                verticalAlignment = Alignment.Top
            ) {
                // Unlike the wall, the reminder always offers Buy, since it has no issuedTo case.
                SecondaryWallButton("Buy RenleVo", onBuy)
                SecondaryWallButton("Continue Trial", onContinue)
            }
        }
    }
}
