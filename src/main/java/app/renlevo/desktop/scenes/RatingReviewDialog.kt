/*
 * Shows the star ratings read from a portable player next to the server's ratings and lets the
 * user write the resulting changes to the server. The composable collects four flows from the sync
 * controller (status, loaded result, unmatched songs and write progress) and keeps the chosen
 * merge mode in local state. The review and its writes are recomputed from the loaded result and
 * the mode on each recomposition. The body shows one case in order: write progress, not yet read,
 * a status that is not Ready, then the review. The confirm button passes the review's write plan
 * to onApply.
 */
package app.renlevo.desktop.scenes

import androidx.compose.ui.graphics.compositeOver
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import app.renlevo.desktop.AppTypography
import app.renlevo.desktop.DesktopThemeColors
import app.renlevo.desktop.Dimens
import app.renlevo.desktop.desktopClickable
import app.renlevo.desktop.primaryButton
import app.renlevo.desktop.rockbox.RatingSyncText
import app.renlevo.desktop.rockbox.RockboxRatingSync
import app.renlevo.desktop.rockbox.RockboxRatingSyncController

/**
 * The rating review of [ratingSync]: each song rated on the player with the change it gets on
 * the server under the chosen merge mode; [onApply] writes the plan, [onDismiss] closes.
 */
@Composable
fun RatingReviewDialog(
    ratingSync: RockboxRatingSyncController,
    onApply: (RockboxRatingSync.WritePlan) -> Unit,
    onDismiss: () -> Unit,
) {
    val colors = DesktopThemeColors.colors
    val status by ratingSync.status.collectAsState()
    val loaded by ratingSync.result.collectAsState()
    val unmatched by ratingSync.unmatched.collectAsState()
    val written by ratingSync.progress.collectAsState()
    // Held in remember, so the mode survives recomposition but starts again at the policy default
    // whenever the dialog enters composition.
    var mode by remember { mutableStateOf(RockboxRatingSync.ConflictPolicy.default) }
    // Null until the controller has a result; applying the mode here means a mode change
    // re-derives the items and write count without calling the controller.
    val review = loaded?.let { RatingSyncText.applyMode(it, mode) }
    // orEmpty turns a missing review into an empty list, so the confirm label counts zero writes
    // and the button stays disabled.
    val writes = review?.toWrites().orEmpty()
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("Ratings from the player", style = AppTypography.titleMedium, color = colors.textPrimary) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(Dimens.small)) {
                // status is a delegated property, so it is copied to a local val that the is-check
                // below can smart-cast for describeRatingsFile.
                val current = status
                when {
                    // Progress is checked first, so once writing has started its summary replaces
                    // the mode row and the review list.
                    written != null -> Text(RatingSyncText.summarizeWrite(written!!), color = colors.textPrimary, style = AppTypography.body)
                    current == null -> Text("Reading the player's ratings…", color = colors.textSecondary, style = AppTypography.body)
                    current !is RockboxRatingSyncController.SyncStatus.Ready ->
                        Text(RatingSyncText.describeRatingsFile(current), color = colors.textSecondary, style = AppTypography.body)
                    // A Ready status with no review yet falls through every case and leaves the
                    // body empty.
                    review != null -> {
                        Row(horizontalArrangement = Arrangement.spacedBy(Dimens.small)) {
                            // Clicking a label sets mode, which recomposes and rebuilds review;
                            // the selected mode is drawn in the accent color.
                            RatingSyncText.mergeModes.forEach { m ->
                                Text(
                                    RatingSyncText.describeMode(m),
                                    Modifier.desktopClickable { mode = m }.padding(4.dp),
                                    color = if (m == mode) colors.accentSolid else colors.textSecondary,
                                    style = AppTypography.label,
                                )
                            }
                        }
                        Text(RatingSyncText.describeModeDetail(mode), color = colors.textTertiary, style = AppTypography.bodySmall)
                        // The height cap makes a long review scroll inside the dialog instead of
                        // stretching it.
                        LazyColumn(Modifier.heightIn(max = 320.dp)) {
                            items(review.items) { item ->
                                Column(Modifier.padding(vertical = 4.dp)) {
                                    Text("${item.candidate.title} · ${item.candidate.artist}", color = colors.textPrimary, style = AppTypography.body)
                                    Text(
                                        RatingSyncText.describeComparison(item.candidate.deviceStars, item.candidate.server) + " " +
                                            RatingSyncText.describeChange(item.decision),
                                        color = colors.textTertiary,
                                        style = AppTypography.bodySmall,
                                    )
                                }
                            }
                        }
                        // Unmatched songs are not among the review items; only their count is
                        // shown, and only when there is at least one.
                        if (unmatched.isNotEmpty()) {
                            Text(RatingSyncText.describeSkippedCount(unmatched.size), color = colors.textTertiary, style = AppTypography.bodySmall)
                        }
                    }
                }
            }
        },
        containerColor = colors.elevated.compositeOver(colors.canvasOpaque),
        dismissButton = { primaryButton("Close", onDismiss, primary = false) },
        confirmButton = {
            primaryButton(
                RatingSyncText.describeWriteCount(writes.size),
                { review?.let { onApply(it.toWritePlan()) } },
                enabled = written == null && writes.isNotEmpty(),
            )
        },
    )
}
