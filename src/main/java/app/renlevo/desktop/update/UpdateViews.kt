/*
 * Compose views for the updater's status. UpdateCardHost collects the checker's status and busy
 * flows and places UpdateCard at the top centre of the page only when the status carries a
 * manifest and busy is false. UpdateCard picks its message and buttons from the state. statusText
 * turns every state into a single line for UpdateCheckRow, which offers manual check and update
 * buttons. availableTitle supplies the headline for both the card and statusText, so the two stay
 * worded alike.
 */
package app.renlevo.desktop.update

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.unit.dp
import app.renlevo.desktop.AppShapes
import app.renlevo.desktop.AppTypography
import app.renlevo.desktop.DesktopThemeColors
import app.renlevo.desktop.Dimens
import app.renlevo.desktop.scenes.ButtonVariant
import app.renlevo.desktop.scenes.RenleVoButton

/**
 * Headline for an available [version].
 */
fun availableTitle(version: String): String = "RenleVo $version is available"

/**
 * Card the app shows when a new version is available. Not a modal: the
 * user can pick "Later" and keep using the app.
 */
@Composable
fun UpdateCardHost(updater: UpdateChecker?, onExit: () -> Unit) {
    // With no updater, nothing is drawn and the exit callback is never handed over.
    if (updater == null) return

    // Hand the exit action to the updater.
    SideEffect { updater.setOnExit(onExit) }

    // collectAsState subscribes to both flows, so any change to status or busy recomposes the
    // host.
    val state by updater.status.collectAsState()
    val busy by updater.busy.collectAsState()

    // This busy is the updater's own flow, not the one derived in UpdateCheckRow. While it reads
    // true the card is hidden whatever the state is. "Later" calls markBusy, and this early return
    // is where that choice takes effect.
    if (busy) return

    // Only these five states carry a manifest. The remaining states, such as Idle, Checking,
    // UpToDate and CheckFailed, fall to null, and the Elvis return shows no card.
    val manifest: UpdateManifest = when (val s = state) {
        is UpdateState.Available -> s.manifest
        is UpdateState.Downloading -> s.manifest
        is UpdateState.NotVerified -> s.manifest
        is UpdateState.DownloadFailed -> s.manifest
        is UpdateState.Installing -> s.manifest
        else -> null
    } ?: return

    Box(
        modifier = Modifier
            .fillMaxSize()
            .padding(Dimens.Spacing.pagePadding),
        contentAlignment = Alignment.TopCenter,
    ) {
        // "Update Now" passes onExit on to downloadUpdate, while the inline row calls
        // downloadUpdate without it.
        UpdateCard(
            version = manifest.version,
            state = state,
            onUpdateNow = { updater.downloadUpdate(onExit) },
            onLater = { updater.markBusy() },
        )
    }
}

/**
 * Stateless card: all data and actions come from the caller, so it can be shown for any state, not
 * only through UpdateCardHost.
 */
@Composable
fun UpdateCard(
    version: String,
    state: UpdateState,
    onUpdateNow: () -> Unit,
    onLater: () -> Unit,
) {
    val colors = DesktopThemeColors.colors
    Column(
        modifier = Modifier
            .widthIn(max = 420.dp)
            .shadow(elevation = 24.dp, shape = RoundedCornerShape(AppShapes.cardRadius))
            .clip(RoundedCornerShape(AppShapes.cardRadius))
            .background(colors.chrome)
            .border(1.dp, colors.focused, RoundedCornerShape(AppShapes.cardRadius))
            .padding(Dimens.Spacing.cardPadding),
        verticalArrangement = Arrangement.spacedBy(Dimens.Spacing.gap),
        horizontalAlignment = Alignment.Start,
    ) {
        Text(
            text = availableTitle(version),
            color = colors.textPrimary,
            style = AppTypography.title,
        )

        // Downloading and Installing show no buttons, so the user can't start a second download
        // mid-way. Every other state gets a message plus Later and Update Now, which lets a failed
        // or unverified download be retried.
        when (state) {
            is UpdateState.Downloading -> {
                // toInt truncates before clamping. For example, progress 0.427 gives 42.7 and
                // shows 42%, 1.3 gives 130 and shows 100%, and -0.1 shows 0%.
                Text(
                    text = "Downloading... ${(state.progress * 100).toInt().coerceIn(0, 100)}%",
                    color = colors.textSecondary,
                    style = AppTypography.body,
                )
                ProgressBar(state.progress)
            }
            is UpdateState.Installing -> {
                Text(
                    text = "Installing. RenleVo will open again by itself.",
                    color = colors.textSecondary,
                    style = AppTypography.body,
                )
            }
            else -> {
                // The two failure states use the destructive colour. Any other state that reaches
                // this branch, in practice Available, gets the neutral explanation.
                if (state is UpdateState.NotVerified) {
                    Text(
                        text = "The download didn't verify. Try again later.",
                        color = colors.destructive,
                        style = AppTypography.body,
                    )
                } else if (state is UpdateState.DownloadFailed) {
                    Text(
                        text = "The download didn't finish. Try again later.",
                        color = colors.destructive,
                        style = AppTypography.body,
                    )
                } else {
                    Text(
                        text = "RenleVo will close, update and open again.",
                        color = colors.textSecondary,
                        style = AppTypography.body,
                    )
                }
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(Dimens.Spacing.gap, Alignment.End),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    RenleVoButton("Later", ButtonVariant.SECONDARY, onLater)
                    RenleVoButton("Update Now", ButtonVariant.PRIMARY, onUpdateNow)
                }
            }
        }
    }
}

/**
 * Thin bar drawn as two boxes: a full-width track in the focused colour with an accent fill laid
 * over its start.
 */
@Composable
private fun ProgressBar(progress: Float) {
    val colors = DesktopThemeColors.colors
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(4.dp)
            .clip(RoundedCornerShape(2.dp))
            .background(colors.focused),
        contentAlignment = Alignment.TopStart,
    ) {
        // The fill width is a fraction of the track. For example, 0.25 covers a quarter of it, and
        // values outside 0..1 are clamped so the fill never overruns the track or goes negative.
        Box(
            modifier = Modifier
                .fillMaxWidth(progress.coerceIn(0f, 1f))
                .height(4.dp)
                .background(colors.accentSolid),
        )
    }
}

/**
 * One human-readable line for the current updater state, or null when idle.
 * Progress is formatted as a whole percent (0..100), matching the card above.
 */
fun statusText(state: UpdateState): String? = when (state) {
    // Idle gives null, so UpdateCheckRow shows only its heading with no status line under it.
    UpdateState.Idle        -> null
    UpdateState.Checking    -> "Checking..."
    UpdateState.UpToDate    -> "You're up to date."
    UpdateState.CheckFailed -> "Couldn't check for updates."
    is UpdateState.Available -> availableTitle(state.manifest.version) + "."
    is UpdateState.Downloading -> "Downloading... ${(state.progress * 100).toInt().coerceIn(0, 100)}%"
    is UpdateState.NotVerified -> "The download didn't verify. Try again later."
    is UpdateState.DownloadFailed -> "The download didn't finish. Try again later."
    is UpdateState.Installing -> "Installing. RenleVo will open again by itself."
}

/**
 * Inline "Software Update" row with the current status line and a manual
 * "Check for Updates" button, disabled while the updater is working.
 */
@Composable
fun UpdateCheckRow(updater: UpdateChecker?) {
    if (updater == null) return
    val colors = DesktopThemeColors.colors
    val state by updater.status.collectAsState()
    // This busy is derived from the status alone and ignores the updater's busy flow. After
    // "Later" hides the card, the row's buttons still work.
    val busy = state is UpdateState.Checking ||
        state is UpdateState.Downloading ||
        state is UpdateState.Installing

    Row(
        modifier = Modifier.fillMaxWidth().padding(vertical = Dimens.Spacing.sectionPadding),
        horizontalArrangement = Arrangement.spacedBy(Dimens.Spacing.gap),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            Text("Software Update", color = colors.textPrimary, style = AppTypography.title)
            val label = statusText(state)
            if (label != null) {
                Text(label, color = colors.textTertiary, style = AppTypography.body)
            }
        }
        // Update Now appears only in states that carry a manifest with no download or install
        // running, so a download can be started or retried from here as well.
        if (state is UpdateState.Available || state is UpdateState.NotVerified || state is UpdateState.DownloadFailed) {
            RenleVoButton("Update Now", ButtonVariant.PRIMARY, { updater.downloadUpdate() })
        }
        // Manual checks stay disabled while checking, downloading or installing, so a new check
        // can't overlap running work.
        RenleVoButton("Check for Updates", ButtonVariant.SECONDARY, { updater.checkNow() }, enabled = !busy)
    }
}
