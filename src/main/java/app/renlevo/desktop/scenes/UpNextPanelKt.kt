package app.renlevo.desktop.scenes

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.DeleteSweep
import androidx.compose.material.icons.filled.SaveAlt
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.renlevo.android.model.ListWindower
import app.renlevo.android.model.PlaylistMix
import app.renlevo.android.model.Track
import app.renlevo.desktop.DesktopThemeColors
import app.renlevo.desktop.DesktopTypography
import app.renlevo.desktop.Tooltip as HintTooltip
import app.renlevo.desktop.Spacing

/**
 * Side panel listing the play queue: an optional header with its actions, an optional
 * playlist mix card and the scrollable track list.
 */
@Composable
fun UpNextPanel(
    displayList: List<Track>,
    currentIndex: Int,
    artwork: @Composable (url: String, modifier: Modifier) -> Unit,
    onPlayAt: (Int) -> Unit,
    onRemoveAt: ((Int) -> Unit)? = null,
    onRemove: (Track) -> Boolean = { true },
    onReorder: ((Int, Int) -> Unit)? = null,
    onClearQueue: (() -> Unit)? = null,
    mix: PlaylistMix? = null,
    onMixClick: () -> Unit = {},
    onAddToPlaylist: ((Track) -> Unit)? = null,
    onPlayNext: ((Track) -> Unit)? = null,
    onRemoveFromPlaylist: ((Track) -> Unit)? = null,
    onShowSimilar: (() -> Unit)? = null,
    onSimilarSearch: ((String) -> Unit)? = null,
    themeTitle: String? = null,
    themeSubtitle: String = "Up Next",
    showSimilarToggle: Boolean = false,
    onShowSimilarChange: (() -> Unit)? = null,
    similarLessonSeed: String? = null,
    onSimilarLessonDraft: ((List<Track>) -> Unit)? = null,
    isPlaying: Boolean = false,
    previewHeadState: PreviewHeadState? = null,
    earlierCollapsed: Boolean = false,
    transparentBackground: Boolean = false,
    scrobbleEntries: List<ScrobbleEntry> = emptyList(),
    onOpenScrobbles: (() -> Unit)? = null,
    compact: Boolean = false,
    isSuggested: (Track) -> Boolean = { false },
) {
    val colors = DesktopThemeColors.current
    // Primary text colour at 8% alpha, used as a faint tint that works in both light and dark
    // themes.
    val panelAccent = colors.textPrimary.copy(alpha = 0.08f)
    val listState = rememberLazyListState()
    val scope = rememberCoroutineScope()
    val earlierExpanded = remember { mutableStateOf(false) }
    val panelHovered = remember { mutableStateOf(false) }
    val soundsAlike = remember { mutableStateOf(false) }
    val startPadding = if (compact) compactPadding else Spacing.large
    // Tracks before the current one, in queue order. A zero or negative currentIndex gives an
    // empty list, so the "Earlier" section disappears.
    val previewAndUpNext = if (currentIndex > 0) displayList.take(currentIndex) else emptyList()
    // Tracks after the current one. For a 5-track list and currentIndex 1, this gives indices
    // 2..4. If the current track is the last one or the index is out of range, this is empty.
    val upcoming = if (currentIndex in 0 until displayList.lastIndex) displayList.drop(currentIndex + 1) else emptyList()
    val recent = displayList.takeRange(currentIndex, isPlaying)

    // The left-edge accent gradient is skipped when earlier tracks are collapsed or the background
    // is transparent.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .then(if (transparentBackground) Modifier else Modifier.background(colors.panelBackground))
            .then(
                if (earlierCollapsed || transparentBackground) Modifier
                else Modifier.drawBehind {
                    // The accent fades to transparent by 28% of the panel width, and the rest of
                    // the panel stays untinted.
                    drawRect(
                        Brush.horizontalGradient(
                            0f to panelAccent,
                            0.28f to Color.Transparent,
                            1f to Color.Transparent,
                        )
                    )
                }
            ),
    ) {
      Column(Modifier.fillMaxSize()) {
        // The header is only shown when there are tracks after the current one and a title was
        // given. Without both, the actions and titles are hidden.
        if (upcoming.isNotEmpty() && themeTitle != null) Column(
                Modifier.fillMaxWidth()
                    .padding(horizontal = if (compact) compactPadding else Spacing.large)
                    .padding(top = Spacing.large, bottom = Spacing.medium),
                verticalArrangement = Arrangement.spacedBy(Spacing.small),
            ) {
                Row(
                    Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(Spacing.small),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // The auto-mix toggle only appears when a change callback is supplied.
                    if (onShowSimilarChange != null) {
                        AutoMixPill(
                            showSimilarToggle,
                            similarLessonSeed.orEmpty(),
                            onShowSimilarChange,
                            Modifier.weight(1f),
                            true,
                        )
                    }
                    // With a preview head a compact save button is shown, else the labelled "Save" pill.
                    if (previewHeadState != null) {
                        Box(Modifier.weight(1f)) {
                            // This does nothing when onSimilarLessonDraft is null, because the
                            // button stays clickable either way.
                            PanelButton(onClick = { onSimilarLessonDraft?.invoke(recent) }) {
                                Icon(Icons.Filled.SaveAlt, contentDescription = "Save")
                            }
                        }
                    } else if (onSimilarLessonDraft != null) {
                        // The pill is disabled when recent is empty, so an empty draft is never
                        // saved from here.
                        ActionPill(
                            icon = Icons.Filled.SaveAlt,
                            label = "Save",
                            onClick = { onSimilarLessonDraft(recent) },
                            selected = false,
                            enabled = recent.isNotEmpty(),
                            description = "Save the current queue as a new playlist.",
                            modifier = Modifier.weight(1f),
                            compact = compact,
                        )
                    }
                }
                Row(
                    Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                        Text(
                            themeSubtitle,
                            color = colors.textPrimary,
                            style = DesktopTypography.title.copy(fontSize = 14.sp),
                        )
                        Text(
                            text = themeTitle,
                            color = colors.textSecondary,
                            style = DesktopTypography.caption.copy(fontSize = 11.sp),
                        )
                    }
                    // Clears the upcoming tracks.
                    if (onClearQueue != null) {
                        HintTooltip("Remove all upcoming tracks from the queue.") {
                            ActionPill(
                                icon = Icons.Filled.DeleteSweep,
                                label = "Clear",
                                onClick = onClearQueue,
                                selected = false,
                                enabled = upcoming.isNotEmpty(),
                                description = "Remove all upcoming tracks from the queue.",
                                modifier = Modifier,
                                compact = compact,
                            )
                        }
                    }
                }
            }

        // The mix card is drawn only when a mix is given. Its horizontal padding matches the
        // header so their edges line up.
        mix?.let { playlistMix ->
            PlaylistMixCard(
                playlistMix,
                onMixClick,
                Modifier
                    .padding(horizontal = if (compact) compactPadding else Spacing.large)
                    .padding(top = Spacing.tiny, bottom = Spacing.small),
            )
        }

        // weight(1f) gives the list whatever height is left after the header and the mix card.
        LazyColumn(
            modifier = Modifier.weight(1f).fillMaxWidth().padding(vertical = Spacing.tiny),
            state = listState,
            verticalArrangement = Arrangement.spacedBy(2.dp),
        ) {
            // Scrobble rows come first and share the queue's scroll state.
            items(scrobbleEntries) { entry -> ScrobbleRow(entry, startPadding) }

            if (previewAndUpNext.isNotEmpty()) {
                item {
                    DisclosureHeader(
                        startPadding,
                        "Earlier",
                        previewAndUpNext.size,
                        earlierExpanded.value,
                        { earlierExpanded.value = !earlierExpanded.value },
                        "Show or hide earlier tracks.",
                    )
                }
                // earlierExpanded starts false, so earlier tracks stay hidden until the header is
                // toggled. Only the header and its count show before that.
                if (earlierExpanded.value) {
                    // previewAndUpNext starts at displayList index 0, so the local index already
                    // matches the index in the full list.
                    itemsIndexed(previewAndUpNext) { index, track ->
                        QueueTrackRow(startPadding, track, artwork, index, displayList.size, onRemoveAt, onReorder, isSuggested(track)) { onPlayAt(index) }
                    }
                }
            }

            // Neither this list nor the "Earlier" list contains the track at currentIndex, so the
            // current track itself is never listed here.
            itemsIndexed(upcoming) { offset, track ->
                val index = currentIndex + 1 + offset
                QueueTrackRow(startPadding, track, artwork, index, displayList.size, onRemoveAt, onReorder, isSuggested(track)) { onPlayAt(index) }
            }
        }
      }
    }
}

/**
 * Replaces Spacing.large as the horizontal inset when compact is true.
 */
private val compactPadding: Dp = Spacing.small

private val coverSize: Dp = 36.dp

/**
 * The third argument is true only when from is a valid index of this list. For a list of 5, from =
 * 4 passes true, while from = -1 or from = 5 passes false. On an empty list it is always false.
 */
fun <T> List<T>.takeRange(from: Int, includeCurrent: Boolean): List<T> =
    ListWindower.tailAfter(this, from, from in indices, includeCurrent)
