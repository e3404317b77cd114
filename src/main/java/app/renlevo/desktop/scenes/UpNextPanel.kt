/*
 * Renders the queue side panel and its rows. UpNextPanel splits displayList around currentIndex
 * into the earlier tracks, the upcoming tracks and a recent window used for saving. It then stacks
 * an optional header, an optional mix card and one lazy list that holds the history, the
 * collapsible Earlier section and the upcoming rows. Each upcoming row's actions are closures over
 * that row's absolute queue index, and the same closures go to QueueRow's hover icons and to
 * queueRowMenu, so the icons and the context menu call the same callbacks. The small internal
 * composables at the end wrap shared pills, headers and rows in tooltips.
 */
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
import androidx.compose.foundation.hoverable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.KeyboardArrowUp
import androidx.compose.runtime.getValue
import androidx.compose.ui.draw.clip
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.semantics.onClick
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.text.style.TextOverflow
import app.renlevo.desktop.AppShapes
import app.renlevo.desktop.AppTypography
import app.renlevo.desktop.ArtistLink
import app.renlevo.desktop.drawWithDefaultContent
import app.renlevo.desktop.songTitle
import androidx.compose.ui.graphics.vector.ImageVector
import app.renlevo.desktop.Tooltip
import app.renlevo.desktop.onPress
import androidx.compose.material.icons.filled.AutoAwesome
import androidx.compose.material.icons.automirrored.filled.QueueMusic
import androidx.compose.ui.text.style.TextAlign
import app.renlevo.desktop.DesktopTheme
import app.renlevo.desktop.Dimens
import app.renlevo.desktop.TooltipConditional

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
    countLabel: String? = null,
    headerTitle: String = "Up Next",
    autoMixEnabled: Boolean = false,
    onAutoMixToggle: (() -> Unit)? = null,
    autoMixSeedLabel: String? = null,
    onSaveAsPlaylist: ((List<Track>) -> Unit)? = null,
    isShuffled: Boolean = false,
    previewHeadState: PreviewHeadState? = null,
    earlierCollapsed: Boolean = false,
    transparentBackground: Boolean = false,
    scrobbleEntries: List<ScrobbleEntry> = emptyList(),
    onOpenScrobbles: (() -> Unit)? = null,
    compact: Boolean = false,
    onArtistClick: ((artistId: String) -> Unit)? = null,
    isSmartShuffle: (Track) -> Boolean = { false },
    queueActions: QueueActions? = null,
) {
    val colors = DesktopThemeColors.current
    // The rows draw a cover from its cover-art id; none without one.
    val cover: @Composable (String?, Modifier) -> Unit = { id, modifier -> if (id != null) artwork(id, modifier) else Box(modifier) }
    // A faint tint, textPrimary at 8% alpha, used only as the starting colour of the background
    // gradient below.
    val panelAccent = colors.textPrimary.copy(alpha = 0.08f)
    val listState = rememberLazyListState()
    val scope = rememberCoroutineScope()
    // These flags are held by remember, so they survive recomposition but reset when the panel
    // leaves composition. The Earlier section starts collapsed.
    val earlierExpanded = remember { mutableStateOf(false) }
    val historyExpanded = remember { mutableStateOf(false) }
    // Only read and written inside historyItem, which receives this state object.
    val lastFmSynced = remember { mutableStateOf(false) }
    val panelHovered = remember { mutableStateOf(false) }
    val soundsAlike = remember { mutableStateOf(false) }
    // One inset shared by the history, Earlier and queue rows, so their content lines up.
    val startPadding = if (compact) compactPadding else Spacing.large
    // This is the prefix before the current track. With 5 tracks and currentIndex 2 it holds
    // tracks 0 and 1. A currentIndex of 0 or less gives an empty list and hides the Earlier
    // section.
    val previewAndUpNext = if (currentIndex > 0) displayList.take(currentIndex) else emptyList()
    // With 5 tracks and currentIndex 2 this drops 3 and keeps tracks 3 and 4. When currentIndex is
    // 4 (the last index), -1 or past the end, the list is empty. That hides the header and shows
    // the end-of-queue note instead of queue rows.
    val upcoming = if (currentIndex in 0 until displayList.lastIndex) displayList.drop(currentIndex + 1) else emptyList()
    // The window comes from ListWindower.tailAfter, which also receives isShuffled and whether
    // currentIndex is a valid index of displayList. This is the list that both Save controls pass
    // on.
    val recent = displayList.takeRange(currentIndex, isShuffled)

    Box(
        modifier = Modifier
            .fillMaxSize()
            .then(if (transparentBackground) Modifier else Modifier.background(colors.panelBackground))
            .then(
                if (earlierCollapsed || transparentBackground) Modifier
                else Modifier.drawBehind {
                    // The accent sits at the left edge and fades to transparent by 28% of the
                    // width, then stays transparent to the right edge. It is not drawn when
                    // earlierCollapsed or transparentBackground is set.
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
        // The header needs both upcoming tracks and a count label. The null check also lets
        // countLabel be used as non-null text further down.
        if (upcoming.isNotEmpty() && countLabel != null) Column(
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
                    if (onAutoMixToggle != null) {
                        // With weight 1 the auto-mix pill splits the row width equally with the
                        // save control next to it.
                        autoMixPill(autoMixEnabled, autoMixSeedLabel, onAutoMixToggle, Modifier.weight(1f), true)
                    }
                    // With a preview head a compact save button is shown, else the labelled "Save" pill.
                    if (previewHeadState != null) {
                        // The weighted box gives this button the same share of the row as the
                        // auto-mix pill.
                        Box(Modifier.weight(1f)) {
                            // This does nothing when onSaveAsPlaylist is null, because the
                            // button stays clickable either way.
                            PanelButton(onClick = { onSaveAsPlaylist?.invoke(recent) }) {
                                Icon(Icons.Filled.SaveAlt, contentDescription = "Save")
                            }
                        }
                    } else if (onSaveAsPlaylist != null) {
                        // The pill is disabled when recent is empty, so an empty draft is never
                        // saved from here. A secondary click opens the Save menu (UpNextHistoryItems.kt).
                        CapsuleButton({ queueActions?.let { buildListMenu(recent, onSaveAsPlaylist, it) }.orEmpty() }, Modifier.weight(1f)) {
                        ActionPill(
                            icon = Icons.Filled.SaveAlt,
                            label = "Save",
                            onClick = { onSaveAsPlaylist(recent) },
                            selected = false,
                            enabled = recent.isNotEmpty(),
                            description = "Save the current queue as a new playlist.",
                            modifier = Modifier,
                            compact = compact,
                        )
                        }
                    }
                }
                // The weighted title column takes all leftover width and pushes the Clear pill to
                // the row's end.
                Row(
                    Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                        Text(
                            headerTitle,
                            color = colors.textPrimary,
                            style = DesktopTypography.title.copy(fontSize = 14.sp),
                        )
                        Text(
                            text = countLabel,
                            color = colors.textSecondary,
                            style = DesktopTypography.caption.copy(fontSize = 11.sp),
                        )
                    }
                    // Clears the upcoming tracks.
                    if (onClearQueue != null) {
                        // The tooltip repeats the pill's description text.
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

        // The card only appears when a mix is given, and it uses the same horizontal inset as the
        // header.
        mix?.let { playlistMix ->
            PlaylistMixCard(
                playlistMix,
                onMixClick,
                Modifier
                    .padding(horizontal = if (compact) compactPadding else Spacing.large)
                    .padding(top = Spacing.tiny, bottom = Spacing.small),
            )
        }

        // weight(1f) gives the list whatever height the header and card leave, so only the list
        // scrolls and the header stays in place.
        LazyColumn(
            modifier = Modifier.weight(1f).fillMaxWidth().padding(vertical = Spacing.tiny),
            state = listState,
            verticalArrangement = Arrangement.spacedBy(2.dp),
        ) {
            // Scrobble rows come first and share the queue's scroll state: under the History header
            // (UpNextHistoryItems.kt), collapsed at first, then Show more, which opens the full history.
            if (scrobbleEntries.isNotEmpty()) {
                // `this` is the item's LazyItemScope. historyItem also gets both history flags,
                // which it uses to toggle the rows below.
                item { historyItem(scrobbleEntries, startPadding, lastFmSynced, historyExpanded, this) }
                // Reading the state here rebuilds the list content when it flips, adding or
                // removing one row per scrobble entry.
                if (historyExpanded.value) {
                    items(scrobbleEntries) { entry -> ScrobbleRow(entry, startPadding) }
                    onOpenScrobbles?.let { item { showMoreRow(it) } }
                }
            }

            // The header's badge shows how many tracks come before the current one.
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
                if (earlierExpanded.value) {
                    // itemsIndexed's index is already the index in displayList, because
                    // previewAndUpNext is a prefix of it: the second Earlier row plays
                    // displayList[1].
                    itemsIndexed(previewAndUpNext) { index, track ->
                        EarlierRow(startPadding, track, cover) { onPlayAt(index) }
                    }
                }
            }

            // The offset counts from the first upcoming track, so it is shifted back into
            // displayList. With currentIndex 2, offset 0 becomes index 3.
            itemsIndexed(upcoming) { offset, track ->
                val index = currentIndex + 1 + offset
                // Each move swaps with a direct neighbour. With 5 tracks, the row at index 4 gets
                // no move-down because it equals lastIndex. When onReorder is null both lambdas
                // are null, and the row shows neither arrow nor the matching menu items.
                val moveUp = onReorder?.takeIf { index > 0 }?.let { move -> { move(index, index - 1) } }
                val moveDown = onReorder?.takeIf { index < displayList.lastIndex }?.let { move -> { move(index, index + 1) } }
                // Removal goes by index through onRemoveAt. Without it there is no remove icon or
                // menu item.
                val remove = onRemoveAt?.let { remove -> { remove(index) } }
                QueueRow(
                    startPadding, track, cover, onTap = { onPlayAt(index) },
                    onMoveUp = moveUp,
                    onMoveDown = moveDown,
                    onRemove = remove,
                    onArtistClick = onArtistClick,
                    isSmartShuffle = isSmartShuffle(track),
                    menu = { queueRowMenu(track, { onPlayAt(index) }, onPlayNext, onAddToPlaylist, onArtistClick, moveUp, moveDown, remove) },
                )
            }
            // The note is added after any history and Earlier rows, so it still shows when
            // currentIndex is out of range.
            if (upcoming.isEmpty()) item { UpNextEndOfQueueNote() }
        }
      }
    }
}

/** A row's accessibility action: activating it plays the row, as its double tap does. */
internal fun playNowSemantics(onPlay: () -> Unit, receiver: SemanticsPropertyReceiver) {
    // Returning true reports the action as handled to the accessibility framework.
    receiver.onClick(label = "Play now") { onPlay(); true }
}

private val compactPadding: Dp = Spacing.small

/**
 * Edge length of each row's cover thumbnail.
 */
private val coverSize: Dp = 36.dp

/**
 * Passes the list, the start index, whether that index is inside the list's indices and the
 * shuffle flag to ListWindower.tailAfter, which chooses the returned elements.
 */
fun <T> List<T>.takeRange(from: Int, shuffled: Boolean): List<T> =
    ListWindower.tailAfter(this, from, from in indices, shuffled)

private val smallSpacing = Spacing.small

/** A queue row as `UpNextHistoryItems.kt`'s track items draw it: [QueueRow] with its tap alone. */
@Composable
internal fun trackRow(horizontalPadding: Dp, track: Track, coverImage: @Composable (String?, Modifier) -> Unit, onTap: () -> Unit) =
    QueueRow(horizontalPadding, track, coverImage, onTap, null, null, null, null)

/**
 * Draws one queue row: cover, title, artist and up to three action icons, all inside a
 * context-menu area fed by menu. The menu list is built from the lambda rather than stored, and
 * the icons only appear while the row is hovered.
 */
@Composable
private fun QueueRow(
  horizontalPadding: Dp,
  track: Track,
  coverImage: @Composable (coverArtId: String?, modifier: Modifier) -> Unit,
  onTap: () -> Unit,
  onMoveUp: (() -> Unit)?,
  onMoveDown: (() -> Unit)?,
  onRemove: (() -> Unit)?,
  onArtistClick: ((artistId: String) -> Unit)?,
  isSmartShuffle: Boolean = false,
  menu: () -> List<MenuEntry> = { emptyList() },
) = RenleVoContextMenuArea(menu) {
  val colors = DesktopThemeColors.colors
  // remember keeps one interaction source for the row's lifetime. hoverable feeds hover events
  // into it, and collectIsHoveredAsState turns them into state that recomposes the row.
  val interaction = remember { MutableInteractionSource() }
  val hovered by interaction.collectIsHoveredAsState()
  // clip comes before background so the hover highlight has rounded corners. Padding comes last,
  // so the padded area still counts for hover, taps and semantics.
  val modifier = Modifier.fillMaxWidth()
    .clip(RoundedCornerShape(AppShapes.small))
    .background(if (hovered) colors.focused else Color.Transparent)
    .hoverable(interaction)
    .semantics(mergeDescendants = true) {
      // Screen readers get a click action that plays the row, standing in for the double tap that
      // pointer users need.
      onClick {
        onTap()
        true
      }
    }
    // The row reacts to a double tap, not to a single one
    .pointerInput(onTap) { detectTapGestures(onDoubleTap = { onTap() }) }
    .padding(horizontal = horizontalPadding, vertical = 6.dp)
  Row(
    modifier,
    horizontalArrangement = Arrangement.spacedBy(Spacing.medium),
    verticalAlignment = Alignment.CenterVertically,
  ) {
    // Clipping and inputBackground give a rounded grey square behind the image. With UpNextPanel's
    // cover lambda, a track with no coverArtId gets an empty Box, so only that square shows.
    coverImage(
      track.coverArtId,
      Modifier.size(coverSize).drawWithDefaultContent()
        .clip(RoundedCornerShape(AppShapes.small))
        .background(colors.inputBackground),
    )
    Column(Modifier.weight(1f)) {
      // Titles are kept to one line and cut with an ellipsis so every row has the same height.
      Text(
        songTitle(track.title, colors.textPrimary, AppTypography.body.fontSize),
        color = colors.textPrimary,
        overflow = TextOverflow.Ellipsis,
        maxLines = 1,
        style = AppTypography.body,
      )
      // A track without an artist shows no second line at all.
      track.artist?.let { artist ->
        val artistId = track.artistId
        // The artist becomes a link only when both a click handler and an artist id exist.
        // Otherwise it is plain text.
        if (onArtistClick != null && artistId != null) {
          ArtistLink(artist, AppTypography.caption, colors.textSecondary, onClick = { onArtistClick(artistId) })
        } else {
          Text(
            artist,
            color = colors.textSecondary,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
            style = AppTypography.caption,
          )
        }
      }
    }
    // The indicator sits between the text and the action icons, so it never moves when the icons
    // appear.
    if (isSmartShuffle) {
      SmartShuffleIndicator(colors.resolvedAccentSolid)
    }
    // Counts the non-null action callbacks, from 0 to 3. The spacers below use it to reserve the
    // width of icons that are not drawn. With all three present and no hover, the reserved width
    // is 24.dp × 3 plus two Spacing.small gaps.
    val actionCount = listOfNotNull(onMoveUp, onMoveDown, onRemove).size
    // A Smart Shuffle row keeps its remove icon visible even without hover. The icon uses the
    // default tint here, unlike the destructive tint in the hovered branch.
    if (!hovered && isSmartShuffle && onRemove != null) {
      // Keeps the remove button in the same place it has while hovered
      if (actionCount > 1) {
        // The spacer fills the slots of the hidden arrows so the remove icon lands where it sits
        // on hover. With 3 actions the width is 24.dp × 2 plus one Spacing.small gap. With 2
        // actions it is 24.dp. With 1 action no spacer is added.
        Spacer(Modifier.width(24.dp * (actionCount - 1) + Spacing.small * (actionCount - 2).coerceAtLeast(0)))
      }
      rowIcon(Icons.Filled.Close, "Remove from Queue", onRemove)
    } else if (hovered) {
      // On hover the icons are drawn in a fixed order: up, down, remove. Any null callback simply
      // drops its icon.
      onMoveUp?.let {
        rowIcon(Icons.Filled.KeyboardArrowUp, "Move up", it)
      }
      onMoveDown?.let {
        rowIcon(Icons.Filled.KeyboardArrowDown, "Move down", it)
      }
      onRemove?.let {
        rowIcon(Icons.Filled.Close, "Remove from queue", it, colors.destructive)
      }
    } else if (actionCount > 0) {
      // Reserves the room of the hidden action buttons
      Spacer(Modifier.width(24.dp * actionCount + Spacing.small * (actionCount - 1)))
    }
  }
}

/** A queue row's context menu: the row's actions that the panel was handed. */
private fun queueRowMenu(
    track: Track, onPlay: () -> Unit, onPlayNext: ((Track) -> Unit)?, onAddToPlaylist: ((Track) -> Unit)?,
    onArtistClick: ((String) -> Unit)?, onMoveUp: (() -> Unit)?, onMoveDown: (() -> Unit)?, onRemove: (() -> Unit)?,
): List<MenuEntry> = tidyEntries(listOfNotNull(
    MenuEntry.Item("Play", onClick = onPlay),
    onPlayNext?.let { MenuEntry.Item("Play Next") { it(track) } },
    onAddToPlaylist?.let { MenuEntry.Item("Add to Playlist") { it(track) } },
    onArtistClick?.let { artistMenuEntry(track, it) },
    MenuEntry.Divider,
    onMoveUp?.let { MenuEntry.Item("Move Up", onClick = it) },
    onMoveDown?.let { MenuEntry.Item("Move Down", onClick = it) },
    onRemove?.let { MenuEntry.Item("Remove from Queue", onClick = it) },
))

/**
 * A tooltip-wrapped icon that triggers onClick through the onPress modifier. A null tint falls
 * back to the theme's icon tint.
 */
@Composable
private fun rowIcon(
    vector: ImageVector,
    description: String,
    onClick: () -> Unit,
    tint: Color? = null
) {
    val w1 = DesktopThemeColors.getColors()
    Tooltip(text = description) {
        Box(
            contentAlignment = Alignment.Center,
            modifier = Modifier.onPress(onClick)
        ) {
            Icon(vector, description,
                tint     = tint ?: w1.iconTint)
        }
    }
}

/** Marks a track that Smart Shuffle added to the queue. */
@Composable
private fun SmartShuffleIndicator(tint: Color) {
    // The tooltip and the content description share one text, so hover and screen readers give the
    // same explanation.
    Tooltip("Added by Smart Shuffle") {
        Icon(Icons.Filled.AutoAwesome, "Added by Smart Shuffle", Modifier.size(14.dp), tint = tint)
    }
}

/**
 * Centered note shown when the queue has no upcoming tracks.
 */
@Composable
internal fun endOfQueueNote() {
    val colors = DesktopTheme.colors
    // A centred column with an icon and two lines of text, padded vertically by the section
    // padding.
    Column(
        modifier = Modifier.fillMaxWidth().padding(vertical = Dimens.spacing.sectionPadding),
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Icon(
            Icons.AutoMirrored.Filled.QueueMusic,
            contentDescription = null,
            tint = colors.textTertiary,
            modifier = Modifier.size(28.dp),
        )
        Text("End of queue", color = colors.textSecondary, style = AppTypography.typography.titleSmall)
        Text(
            "No upcoming tracks.",
            color = colors.textTertiary,
            style = AppTypography.typography.bodyMedium,
            textAlign = TextAlign.Center,
            modifier = Modifier.padding(horizontal = Dimens.spacing.textInset),
        )
    }
}

/** Icon pill button. The icon is tinted with [colors.onAccent] when [active], otherwise with the
 * secondary text color when [enabled] and the tertiary one when not. A non-null [tooltip] is shown
 * on hover. */
@Composable
internal fun actionPill(
    icon: ImageVector,
    contentDescription: String?,
    onClick: () -> Unit,
    active: Boolean = false,
    enabled: Boolean = true,
    tooltip: String? = null,
    modifier: Modifier = Modifier,
    hoverable: Boolean = true,
    focused: Boolean = false,
) {
    val colors = DesktopTheme.colors
    // The order of the checks matters: active wins over enabled, so a pill that is both active and
    // disabled still gets onAccent. Only an inactive, disabled pill gets textTertiary.
    val iconTint = when {
        active -> colors.onAccent
        enabled -> colors.textSecondary
        else -> colors.textTertiary
    }
    TooltipConditional(tooltip) {
        // Everything except the tint and tooltip is passed straight to the ActionPill overload,
        // which takes its arguments in a different order.
        ActionPill(modifier, active, colors, enabled, hoverable, onClick, focused, icon, iconTint, contentDescription)
    }
}

/** Full-width section disclosure header with an optional badge count and tooltip. */
@Composable
internal fun disclosureHeader(
    startInset: Dp,
    label: String,
    badgeCount: Int?,
    expanded: Boolean,
    onToggle: () -> Unit,
    tooltip: String? = null,
) {
    val colors = DesktopTheme.colors
    // Same pattern as actionPill: reads the theme colours, wraps in the optional tooltip and
    // forwards to the DisclosureHeader overload with its own argument order.
    TooltipConditional(tooltip) {
        DisclosureHeader(onToggle, startInset, expanded, colors, label, badgeCount)
    }
}

/** Row that opens the full Last.fm play history. */
@Composable
internal fun showMoreRow(onClick: () -> Unit) {
    val colors = DesktopTheme.colors
    Tooltip("Open your full Last.fm play history.") {
        // This calls the two-argument showMoreRow overload that takes the colours, not this
        // function again.
        showMoreRow(onClick, colors)
    }
}
