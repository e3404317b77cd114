package app.renlevo.desktop.scenes

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Shuffle
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import app.renlevo.android.model.CommentText
import app.renlevo.android.model.EmojiStripper
import app.renlevo.android.model.NoteRecordParser
import app.renlevo.android.model.Playlist
import app.renlevo.desktop.AppShapes
import app.renlevo.desktop.Dimens
import app.renlevo.desktop.DesktopThemeColors
import app.renlevo.desktop.ProvideFittedArtworkSlot
import app.renlevo.desktop.drawWithDefaultContent
import app.renlevo.desktop.rememberFittedArtworkSlot

// Cover size in the playlist header.
private val PlaylistCoverSize: Dp = Dimens.Cover.detail - 20.dp

/*
 * Playlist header: cover, title and comment (or the edit fields), track and
 * duration chips, and the play, shuffle, pin and download controls.
 */
@Composable
private fun Header(
    playlist: Playlist,
    title: String,
    cover: CommentText? = null,
    trackCount: Int,
    durationSeconds: Int,
    onMix: () -> Unit,
    onPlay: () -> Unit,
    onShuffle: () -> Unit,
    canPlay: Boolean,
    downloadedCount: Int,
    onDownload: (() -> Unit)?,
    onRemoveDownloads: (() -> Unit)?,
    isPinned: Boolean = false,
    onPin: (() -> Unit)? = null,
    /* Inline edit mode: the title and comment swap to name and description
       fields with a Public toggle below them. */
    isEditing: Boolean = false,
    name: String = "",
    onNameChange: (String) -> Unit = {},
    description: String = "",
    onDescriptionChange: (String) -> Unit = {},
    isPublic: Boolean = false,
    onPublicChange: (Boolean) -> Unit = {},
    coverContent: @Composable (String, Modifier) -> Unit,
) {
    // Confirmation before clearing downloads.
    val pendingConfirmation = remember { mutableStateOf(false) }
    // The prompt stays up as long as the flag is set, and HeaderDownloadAction raises that flag
    // through the shared state passed to it. Both confirming and dismissing lower the flag.
    // Confirming clears it before calling the removal, and if there is no removal callback,
    // confirming just closes the prompt.
    if (pendingConfirmation.value) {
        ConfirmPrompt(
            title = "Remove downloads?",
            body =
                "The files come off this computer. Nothing changes on your server, " +
                    "and tracks that other downloads still use stay where they are.",
            confirmLabel = "Remove",
            onConfirm = {
                pendingConfirmation.value = false
                onRemoveDownloads?.invoke()
            },
            onDismiss = { pendingConfirmation.value = false },
        )
    }
    val colors = DesktopThemeColors.getColors()

    Column(
        verticalArrangement = Arrangement.spacedBy(Dimens.Spacing.sectionGap),
        horizontalAlignment = Alignment.Start,
    ) {
        Row(
            horizontalArrangement = Arrangement.spacedBy(Dimens.Spacing.tightGap),
            verticalAlignment = Alignment.Top,
        ) {
            // The same slot clips the cover box and is handed to the caller's content, so a
            // caller-drawn cover gets the same outline as the box.
            val artworkSlot = rememberFittedArtworkSlot()
            // Cover
            Box(
                modifier = drawWithDefaultContent(Modifier.size(PlaylistCoverSize))
                    .clip(artworkSlot.shape(AppShapes.card))
                    .background(colors.elevated),
                contentAlignment = Alignment.Center,
            ) {
                // A cover of the playlist's own wins over caller content. Its fallback uses the
                // title with any leading emoji removed.
                if (cover != null) {
                    CoverImage(
                        cover = cover,
                        modifier = Modifier.fillMaxSize(),
                        shape = RoundedCornerShape(AppShapes.card),
                        fallback = EmojiStripper.stripLeadingEmoji(title),
                    )
                } else {
                    // No artwork of its own: the caller draws the cover inside the fitted slot.
                    ProvideFittedArtworkSlot(artworkSlot) { coverContent(playlist.id, Modifier.fillMaxSize()) }
                }
            }
            Column(verticalArrangement = Arrangement.spacedBy(Dimens.Spacing.mediumGap)) {
                Text(
                    "Playlist",
                    color = colors.textSecondary,
                    style = app.renlevo.desktop.AppTypography.Typography.titleLarge,
                )
                // Editing swaps only the title, comment and mix row for fields. The chips and
                // action buttons below stay visible in both modes.
                if (isEditing) {
                    plainField(
                        value = name,
                        onValueChange = onNameChange,
                        placeholder = "Playlist name",
                        style = app.renlevo.desktop.AppTypography.Typography.bodyMedium,
                        color = colors.textPrimary,
                    )
                    // The description field is capped at four lines, while the read-only title and
                    // comment each ellipsize after three.
                    plainField(
                        value = description,
                        onValueChange = onDescriptionChange,
                        placeholder = "Description (optional)",
                        style = app.renlevo.desktop.AppTypography.Typography.bodySmall,
                        color = colors.textSecondary,
                        maxLines = 4,
                    )
                    Row(
                        modifier = Modifier.padding(top = 2.dp),
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(Dimens.Spacing.smallGap),
                    ) {
                        Text("Public", color = colors.textPrimary, style = app.renlevo.desktop.AppTypography.Typography.labelSmall)
                        androidx.compose.material3.Switch(
                            checked = isPublic,
                            onCheckedChange = onPublicChange,
                            colors = androidx.compose.material3.SwitchDefaults.colors(
                                checkedThumbColor = colors.onAccent,
                                checkedTrackColor = colors.accentSolid,
                                uncheckedThumbColor = colors.textSecondary,
                                uncheckedTrackColor = colors.focused,
                            ),
                        )
                    }
                } else {
                    Text(
                        title,
                        color = colors.textPrimary,
                        style = app.renlevo.desktop.AppTypography.Typography.bodyMedium,
                        overflow = androidx.compose.ui.text.style.TextOverflow.Ellipsis,
                        maxLines = 3,
                    )
                    // The comment line is hidden when stripping yields null or only whitespace.
                    NoteRecordParser.plainstrip(playlist.comment)?.takeIf { it.isNotBlank() }?.let { comment ->
                        Text(
                            text = comment,
                            color = colors.textSecondary,
                            style = app.renlevo.desktop.AppTypography.Typography.bodySmall,
                            overflow = androidx.compose.ui.text.style.TextOverflow.Ellipsis,
                            maxLines = 3,
                        )
                    }
                    // The mix row appears only outside edit mode, and its regenerate action goes
                    // to onMix.
                    MixDetailRow(playlist = playlist, onRegenerate = onMix)
                }
                // Track count and duration chips.
                Row(
                    modifier = Modifier.padding(top = Dimens.Spacing.mediumGap),
                    horizontalArrangement = Arrangement.spacedBy(Dimens.Spacing.smallGap),
                    verticalAlignment = Alignment.Top,
                ) {
                    val trackLabel = HeaderLabels.track_count(trackCount)
                    // The track chip is likewise left out when no label comes back for the count.
                    if (trackLabel != null) chip(trackLabel)
                    // Falls back to the playlist's own duration when no positive total is given.
                    val shownDuration = if (durationSeconds > 0) durationSeconds else playlist.duration
                    // The duration chip is left out whenever formatting returns null.
                    HeaderLabels.formatHoursMinutes(shownDuration)?.let { chip(it) }
                }
                Row(
                    modifier = Modifier.padding(top = Dimens.Spacing.smallGap),
                    horizontalArrangement = Arrangement.spacedBy(Dimens.Spacing.smallGap),
                    verticalAlignment = Alignment.Top,
                ) {
                    // Play and Shuffle share the canPlay gate, which also enables the download
                    // action.
                    actionButton(Icons.Filled.PlayArrow, "Play", primary = true, enabled = canPlay, onClick = onPlay)
                    actionButton(Icons.Filled.Shuffle, "Shuffle", primary = false, enabled = canPlay, onClick = onShuffle)
                    // The pin control appears only when a pin callback exists. Its tooltip names
                    // the action a click would take given the current pinned state.
                    onPin?.let { pin ->
                        app.renlevo.desktop.Tooltip(if (isPinned) "Unpin" else "Pin to Top") {
                            PinButton(isPinned = isPinned, colors = colors, onClick = pin)
                        }
                    }
                    // Download controls appear only when at least one of the two callbacks is
                    // supplied.
                    if (onDownload != null || onRemoveDownloads != null) {
                        val tagSet = app.renlevo.desktop.localTagSet.current
                        // A nonzero download count alongside a non-empty tag set is treated as
                        // downloads sitting in a folder that is not connected. This takes
                        // precedence over every other download state.
                        val folderNotConnected = downloadedCount > 0 && tagSet.isNotEmpty()
                        // An empty playlist never counts as fully cached. Using >= means a
                        // download count above the track count still reads as all cached.
                        val allCached = !folderNotConnected && trackCount > 0 && downloadedCount >= trackCount
                        // While the folder is disconnected, only a status icon is shown, so the
                        // header offers neither download nor removal.
                        if (folderNotConnected) {
                            app.renlevo.desktop.Tooltip("Downloaded to a folder that is not connected") {
                                DownloadUnavailableIcon(colors)
                            }
                        } else {
                            app.renlevo.desktop.Tooltip(if (allCached) "Available offline (click to remove)" else "Download for offline") {
                                HeaderDownloadAction(
                                    allCached = allCached,
                                    colors = colors,
                                    enabled = canPlay,
                                    onDownload = onDownload,
                                    pendingConfirmation = pendingConfirmation,
                                )
                            }
                        }
                    }
                }
            }
        }

    }
}
