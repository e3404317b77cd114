/*
 * Shows a modal "Get Info" overlay for one track: a dimmed full-window backdrop that closes on a
 * click or on Escape, with a centred card of size-clamped metadata sections. The sections come
 * from TrackMetadataFormatter.buildSections and are rebuilt only when the track or the playback
 * and download arguments change. InfoSection draws each section, and InfoRow draws each of its
 * rows. sectionTitle, fieldLabel and rowLabel turn the model enums into display text, and
 * channelWord is handed to the formatter as its channel-label callback.
 */
package app.renlevo.desktop.scenes

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.focusable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.unit.dp

import app.renlevo.android.model.Track
import app.renlevo.android.model.TrackCreditBuilder
import app.renlevo.android.model.TrackInfoGroup
import app.renlevo.android.model.TrackInfoLabel
import app.renlevo.android.model.TrackInfoRow
import app.renlevo.android.model.TrackInfoSection
import app.renlevo.android.model.TrackMetadataFormatter
import app.renlevo.desktop.AppShapes
import app.renlevo.desktop.AppTypography
import app.renlevo.desktop.DesktopThemeColors
import app.renlevo.desktop.Dimens

/**
 * Preferred card width; the card narrows below this in small windows (see panelWidth).
 */
private val PanelWidth = 460.dp

/**
 * Upper limit on card height; content taller than this scrolls inside the card.
 */
private val PanelMaxHeight = 720.dp

/**
 * Fixed label column width, so the values in all label/value rows start at the same horizontal
 * position.
 */
private val LabelWidth = 116.dp

/**
 * bitrate is passed to the formatter as the measured bitrate in kbps, and the other optional
 * arguments are passed on unchanged. onDismiss fires on a backdrop click, the close button or
 * Escape, and the caller decides whether the panel goes away.
 */
@Composable
fun TrackInfoPanel(
    track: Track,
    onDismiss: () -> Unit,
    isDownloaded: Boolean = false,
    bitrate: Int? = null,
    downloadQuality: String? = null,
    sampleRate: Int? = null,
) {
    val colors = DesktopThemeColors.getColors()
    val focusRequester = remember { FocusRequester() }

    // Keyed on track.id, so focus is requested again when a different track is shown; the backdrop
    // must hold focus for onPreviewKeyEvent to see Escape. runCatching discards any exception from
    // requestFocus, leaving the panel open without keyboard dismissal instead of failing.
    LaunchedEffect(track.id) {
        runCatching { focusRequester.requestFocus() }
    }

    // The keys cover every argument fed to buildSections, so the list is rebuilt only when one of
    // them changes, not on every recomposition.
    val sections = remember(
        track,
        isDownloaded,
        bitrate,
        downloadQuality,
        sampleRate,
    ) {
        // channelWord is passed as a function reference, so the formatter labels a channel count
        // of 2 as "Stereo" and receives null for a count such as 6.
        TrackMetadataFormatter.buildSections(
            track = track,
            isDownloaded = isDownloaded,
            measuredBitrateKbps = bitrate,
            downloadQuality = downloadQuality,
            sampleRate = sampleRate,
            channelLabel = ::channelWord,
        )
    }

    // With indication null, a click on the dimmed backdrop dismisses the panel without a ripple;
    // focusRequester comes before focusable so the requester attaches to that focusable node.
    val dismissInteraction = remember { MutableInteractionSource() }
    BoxWithConstraints(
        modifier =
            Modifier.fillMaxSize()
                .background(Color.Black.copy(alpha = 0.55f))
                .clickable(interactionSource = dismissInteraction, indication = null, onClick = { onDismiss() })
                .focusRequester(focusRequester)
                .focusable()
                .onPreviewKeyEvent { event ->
                    if (event.type == KeyEventType.KeyDown && event.key == Key.Escape) {
                        // Only KeyDown dismisses, so the KeyUp that follows Escape does not call
                        // onDismiss a second time.
                        onDismiss()
                        // Returning true consumes Escape so it goes no further; every other key
                        // returns false and passes through untouched.
                        true
                    } else {
                        false
                    }
                },
        contentAlignment = Alignment.Center,
    ) {
        // The width is the smaller of 460dp and the window width minus an extra-large margin on
        // each side, floored at 0. For example, a 400dp window gives 400dp minus twice
        // spacingExtraLarge.
        val panelWidth = PanelWidth.coerceAtMost((maxWidth - Dimens.spacingExtraLarge * 2).coerceAtLeast(0.dp))
        // Same margin logic vertically, then capped at 720dp; heightIn(max) lets short content
        // keep its natural height.
        val panelHeight =
            (maxHeight - Dimens.spacingExtraLarge * 2)
                .coerceAtLeast(0.dp)
                .coerceAtMost(PanelMaxHeight)

        // The card's clickable has an empty handler, so clicks inside the card are consumed and
        // never reach the backdrop's dismiss click.
        val contentInteraction = remember { MutableInteractionSource() }
        Column(
            modifier =
                Modifier.width(panelWidth)
                    .heightIn(max = panelHeight)
                    .clip(RoundedCornerShape(AppShapes.cornerLarge))
                    .background(colors.chrome)
                    .clickable(interactionSource = contentInteraction, indication = null, onClick = {}),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Row(
                modifier =
                    Modifier.fillMaxWidth()
                        .padding(horizontal = Dimens.spacingLarge, vertical = Dimens.spacingSmall),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    text = "Get Info",
                    color = colors.textPrimary,
                    style = AppTypography.title,
                )
                // Weighted spacer that pushes the close button to the right edge of the header.
                Box(modifier = Modifier.weight(1f))
                // 28dp hit target that keeps the default click indication, unlike the backdrop and
                // the card.
                Box(
                    modifier =
                        Modifier
                            .size(28.dp)
                            .clip(RoundedCornerShape(AppShapes.cornerSmall))
                            .clickable { onDismiss() },
                    contentAlignment = Alignment.Center,
                ) {
                    Icon(
                        imageVector = Icons.Filled.Close,
                        contentDescription = "Close",
                        modifier = Modifier.size(16.dp),
                        tint = colors.textSecondary,
                    )
                }
            }

            // A 1dp divider inset by the same horizontal padding as the header and the list.
            Box(
                modifier =
                    Modifier.fillMaxWidth()
                        .padding(horizontal = Dimens.spacingLarge),
                contentAlignment = Alignment.TopStart,
            ) {
                Box(
                    modifier =
                        Modifier.fillMaxWidth()
                            .background(colors.focused)
                            .heightIn(min = 1.dp, max = 1.dp),
                )
            }

            // Lets the user select and copy text across all sections. Scrolling is applied inside
            // it, so the header and divider stay fixed while the rows scroll.
            SelectionContainer {
                Column(
                    modifier =
                        Modifier.verticalScroll(rememberScrollState())
                            .padding(
                                horizontal = Dimens.spacingLarge,
                                vertical = Dimens.spacingSmall,
                            ),
                    verticalArrangement = Arrangement.spacedBy(Dimens.spacingLarge),
                ) {
                    // Sections are shown in the order buildSections returns them.
                    for (section in sections) {
                        InfoSection(section)
                    }
                }
            }
        }
    }
}

/**
 * Draws a caption-style section title followed by each of the group's rows, 2dp apart.
 */
@Composable
private fun InfoSection(group: TrackInfoGroup) {
    val colors = DesktopThemeColors.getColors()
    Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
        Text(
            text = sectionTitle(group.section),
            modifier = Modifier.padding(bottom = 2.dp),
            color = colors.textTertiary,
            style = AppTypography.caption,
        )
        for (row in group.rows) {
            InfoRow(row)
        }
    }
}

@Composable
private fun InfoRow(row: TrackInfoRow) {
    val colors = DesktopThemeColors.getColors()
    // Prose rows fill the full width with no label column; all other rows use the fixed label
    // column followed by the value.
    if (row.prose) {
        Text(
            text = row.value,
            modifier = Modifier.fillMaxWidth().padding(vertical = 2.dp),
            color = colors.textPrimary,
            style = AppTypography.body,
        )
    } else {
        Row(
            modifier = Modifier.fillMaxWidth().padding(vertical = 2.dp),
            horizontalArrangement = Arrangement.spacedBy(Dimens.spacingSmall),
            verticalAlignment = Alignment.Top,
        ) {
            // Goes through rowLabel, so credit rows show their role instead of the generic
            // "Credits".
            Text(
                text = rowLabel(row),
                modifier = Modifier.width(LabelWidth),
                color = colors.textSecondary,
                style = AppTypography.body,
            )
            // weight(1f) gives the value all remaining width, so long values such as paths wrap
            // beside the fixed label.
            Text(
                text = row.value,
                modifier = Modifier.weight(1f),
                color = colors.textPrimary,
                style = AppTypography.body,
            )
        }
    }
}

/**
 * An exhaustive when expression over the enum, so adding a TrackInfoSection constant will not
 * compile until it has a title here.
 */
private fun sectionTitle(section: TrackInfoSection): String =
    when (section) {
        TrackInfoSection.TRACK -> "Track"
        TrackInfoSection.CREDITS -> "Credits"
        TrackInfoSection.COMMENT -> "Comment"
        TrackInfoSection.TAGS -> "Tags"
        TrackInfoSection.FILE -> "File"
        TrackInfoSection.IDENTIFIERS -> "Identifiers"
        TrackInfoSection.REPLAY_GAIN -> "ReplayGain"
        TrackInfoSection.ON_THIS_DEVICE -> "On This Device"
    }

/**
 * Also exhaustive over TrackInfoLabel. For CREDIT, the "Credits" text is used only by callers
 * other than rowLabel, because rowLabel sends credit rows to the role label instead.
 */
fun fieldLabel(label: TrackInfoLabel): String =
    when (label) {
        TrackInfoLabel.TITLE -> "Title"
        TrackInfoLabel.ARTIST -> "Artist"
        TrackInfoLabel.ALBUM_ARTIST -> "Album Artist"
        TrackInfoLabel.COMPOSER -> "Composer"
        TrackInfoLabel.ALBUM -> "Album"
        TrackInfoLabel.TRACK -> "Track"
        TrackInfoLabel.YEAR -> "Year"
        TrackInfoLabel.ORIGINAL_DATE -> "Original Date"
        TrackInfoLabel.GENRE -> "Genre"
        TrackInfoLabel.GENRES -> "Genres"
        TrackInfoLabel.DURATION -> "Duration"
        TrackInfoLabel.BPM -> "BPM"
        TrackInfoLabel.RATING -> "Rating"
        TrackInfoLabel.PLAYS -> "Plays"
        TrackInfoLabel.COMMENT -> "Comment"
        TrackInfoLabel.GROUPING -> "Grouping"
        TrackInfoLabel.MOODS -> "Moods"
        TrackInfoLabel.FORMAT -> "Format"
        TrackInfoLabel.BITRATE -> "Bitrate"
        TrackInfoLabel.DOWNLOAD_QUALITY -> "Download Quality"
        TrackInfoLabel.MEASURED_BITRATE -> "Measured Bitrate"
        TrackInfoLabel.SAMPLE_RATE -> "Sample Rate"
        TrackInfoLabel.BIT_DEPTH -> "Bit Depth"
        TrackInfoLabel.CHANNELS -> "Channels"
        TrackInfoLabel.SIZE -> "Size"
        TrackInfoLabel.PATH -> "Path"
        TrackInfoLabel.MUSICBRAINZ -> "MusicBrainz"
        TrackInfoLabel.ISRC -> "ISRC"
        TrackInfoLabel.TRACK_GAIN -> "Track Gain"
        TrackInfoLabel.ALBUM_GAIN -> "Album Gain"
        TrackInfoLabel.TRACK_PEAK -> "Track Peak"
        TrackInfoLabel.FAVOURITE -> "Favourite"
        TrackInfoLabel.DOWNLOADED -> "Downloaded"
        TrackInfoLabel.CREDIT -> "Credits"
    }

/**
 * A credit row with a null role is given an empty string before TrackCreditBuilder.roleLabel is
 * called.
 */
fun rowLabel(row: TrackInfoRow): String =
    if (row.label == TrackInfoLabel.CREDIT) {
        TrackCreditBuilder.roleLabel(row.role ?: "")
    } else {
        fieldLabel(row.label)
    }

/**
 * Only counts 1 and 2 get a word; 0, 6 and any other count return null, which the formatter
 * receives as its channel label.
 */
fun channelWord(channels: Int): String? =
    when (channels) {
        1 -> "Mono"
        2 -> "Stereo"
        else -> null
    }
