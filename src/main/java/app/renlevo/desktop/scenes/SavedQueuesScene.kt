/*
 * Shows saved play queues from a SavedPlayQueueRepository in two hosts, a full-screen destination
 * and a modal sheet, and both are built on SavedQueuesList. Each host collects the repository's
 * queues as state and sends rename and delete straight back to the repository. SavedQueuesList
 * keeps one piece of local state: the queue being renamed. Setting it, as selectQueue does, shows
 * the NamePrompt, and clearing it hides the prompt. showQueueRow draws a single row,
 * SavedQueuesEmptyState replaces the rows when there are none, and contextMenuItems supplies the
 * Resume, Rename and Delete entries.
 */
package app.renlevo.desktop.scenes

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ListAlt
import androidx.compose.material.icons.filled.FormatListNumbered
import androidx.compose.material.icons.filled.Shuffle
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import app.renlevo.android.model.SavedPlayQueue
import app.renlevo.android.model.SavedPlayQueueRepository
import app.renlevo.desktop.AppShapes
import app.renlevo.desktop.AppTypography
import app.renlevo.desktop.DesktopThemeColors
import app.renlevo.desktop.Dimens
import app.renlevo.desktop.onPress
import app.renlevo.desktop.primaryButton

/**
 * Upper bound on a row's width. Because fillMaxWidth comes after it, rows fill narrow containers
 * but stop at 720 dp in wide ones.
 */
private val maxRowWidth: Dp = 720.dp

/** Builds the context-menu entries: Resume / Rename / Delete. */
internal fun contextMenuItems(
    onResume: () -> Unit,
    onRename: () -> Unit,
    onDelete: () -> Unit,
): List<MenuEntry> = listOf(
    MenuEntry.MenuItem(label = "Resume", onClick = onResume),
    MenuEntry.MenuItem(label = "Rename", onClick = onRename),
    MenuEntry.MenuItem(label = "Delete", onClick = onDelete),
)

/**
 * The reusable list of saved-queue rows, shared by the Saved Queues scene and sheet. Each row offers
 * Resume / Rename / Delete through a context menu; Rename is hosted by an in-list [NamePrompt].
 */
@Composable
fun SavedQueuesList(
    queues: List<SavedPlayQueue>,
    onSelect: (SavedPlayQueue) -> Unit,
    onRename: (id: String, name: String) -> Unit,
    onDelete: (id: String) -> Unit,
    modifier: Modifier = Modifier,
    contentPadding: PaddingValues = PaddingValues(0.dp),
    header: (@Composable () -> Unit)? = null,
) {
    // Holds the queue whose rename prompt is open, or null when no prompt is open. It is
    // remembered, so it survives recomposition but is lost when SavedQueuesList leaves
    // composition.
    val renaming = remember { mutableStateOf<SavedPlayQueue?>(null) }

    // The prompt is drawn after the LazyColumn inside the same Box, so it sits on top of the rows.
    Box(modifier = modifier, contentAlignment = Alignment.TopStart) {
        LazyColumn(
            modifier = Modifier.fillMaxSize(),
            contentPadding = contentPadding,
            verticalArrangement = Arrangement.spacedBy(Dimens.listGap()),
        ) {
            // The renaming state is passed down so that row actions can open the prompt for their
            // queue.
            populateQueueList(header, queues, onSelect, onDelete, renaming)
        }

        // Confirm and dismiss both clear the state, which closes the prompt. Confirm then reports
        // the id captured when the prompt opened, so the rename targets that queue even if the
        // list changed in the meantime.
        renaming.value?.let { queue ->
            NamePrompt(
                title = "Rename Saved Queue",
                confirmLabel = "Save",
                value = queue.name,
                label = "Name",
                autoFocus = true,
                onDismiss = { renaming.value = null },
                onConfirm = { newName ->
                    renaming.value = null
                    onRename(queue.id, newName)
                },
            )
        }
    }
}

/**
 * Fills the lazy list in a fixed order: the optional header first, then either one empty-state
 * item or one item per queue.
 */
private fun LazyListScope.populateQueueList(
    header: (@Composable () -> Unit)?,
    list: List<SavedPlayQueue>,
    onSelect: (SavedPlayQueue) -> Unit,
    onDelete: (id: String) -> Unit,
    renaming: MutableState<SavedPlayQueue?>,
) {
    // Stable keys let Compose keep item state and scroll position when the list updates.
    if (header != null) item(key = "header") { header() }

    // Any header still shows above the empty state.
    if (list.isEmpty()) {
        item(key = "empty") { SavedQueuesEmptyState() }
    } else {
        // Items are keyed by queue id, so ids must be unique within the list, because LazyColumn
        // rejects duplicate keys. Each item builds a LazyQueueItems over the whole list and has it
        // render the entry at its index.
        items(count = list.size, key = { index -> list[index].id }) { index ->
            LazyQueueItems(list, onSelect, onDelete, renaming).lazyItemContent(this, index)
        }
    }
}

/** Rename opens the name prompt over [queue]. */
internal fun selectQueue(renaming: MutableState<SavedPlayQueue?>, queue: SavedPlayQueue) {
    // Any non-null value makes SavedQueuesList show the prompt, prefilled with this queue's name.
    renaming.value = queue
}

/** A saved-queue row with [onContextIntent]'s entries as its context menu, as [LazyQueueItems] names it. */
@Composable
internal fun LazyQueueItems.CapsuleButton(onContextIntent: () -> List<MenuEntry>, content: @Composable () -> Unit) =
    ContextMenuForContainer(onContextIntent(), content)

/**
 * Draws one saved-queue row: a mode icon, the name in semibold, a description line and an optional
 * source line. Each text line is cut to one line with an ellipsis.
 */
@Composable
internal fun showQueueRow(queue: SavedPlayQueue, onClick: () -> Unit) {
    val colors = DesktopThemeColors.colors
    // Modifier order matters here. Clip comes before background so the fill is rounded, and
    // onPress comes before padding so the padding is part of the pressable area.
    Row(
        modifier = Modifier
            .widthIn(max = maxRowWidth)
            .fillMaxWidth()
            .testTag("saved-queue-row")
            .clip(RoundedCornerShape(10.dp))
            .background(colors.elevated)
            .onPress(onClick)
            .padding(horizontal = Dimens.small(), vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Shows the shuffle icon when the saved shuffle mode is on and the numbered-list icon
        // otherwise.
        val icon = if (queue.shuffleMode.isOn) Icons.Filled.Shuffle else Icons.Filled.FormatListNumbered
        Icon(
            imageVector = icon,
            contentDescription = null,
            modifier = Modifier.width(28.dp).size(20.dp),
            tint = colors.accentSolid,
        )
        Spacer(Modifier.width(12.dp))

        // weight(1f) gives the text column only the width left after the icon and spacer, which is
        // what makes long names ellipsize instead of pushing the row wider.
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(2.dp),
        ) {
            Text(
                text = queue.name,
                style = AppTypography.bodyStyle().copy(fontWeight = FontWeight.SemiBold),
                color = colors.textPrimary,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            Text(
                text = QueueTextFormatter.describeQueue(queue),
                style = AppTypography.captionStyle(),
                color = colors.textSecondary,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            // The third line appears only when the formatter returns a label. A null result leaves
            // a two-line row.
            QueueTextFormatter.visibleSourceLabel(queue)?.let { source ->
                Text(
                    text = source,
                    style = AppTypography.captionStyle(),
                    color = colors.textTertiary,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
        }

    }
}

/**
 * Placeholder shown as the list's only item, after any header, when there are no queues.
 */
@Composable
internal fun SavedQueuesEmptyState() {
    val colors = DesktopThemeColors.colors
    Column(
        modifier = Modifier.fillMaxWidth().padding(32.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        Icon(
            imageVector = Icons.AutoMirrored.Filled.ListAlt,
            contentDescription = null,
            modifier = Modifier.size(34.dp),
            tint = colors.textTertiary,
        )
        Text(
            text = "No Saved Queues",
            style = AppTypography.emptyTitleStyle(),
            color = colors.textPrimary,
        )
        Text(
            text = "Save the queue from Up Next to come back to the same order and place later.",
            style = AppTypography.captionStyle(),
            color = colors.textSecondary,
            textAlign = TextAlign.Center,
        )
    }
}

/**
 * The full Saved Queues destination. Reads the live queue list from [repository]; without a
 * repository it shows a sign-in hint instead.
 */
@Composable
fun SavedQueuesScene(
    repository: SavedPlayQueueRepository?,
    onSelect: (SavedPlayQueue) -> Unit,
    modifier: Modifier = Modifier,
) {
    val colors = DesktopThemeColors.colors
    // The title is a composable lambda so the same text can be drawn above the sign-in hint or
    // passed to the list as its scrolling header.
    val title: @Composable () -> Unit = {
                Text(
            text = "Saved Queues",
            modifier = Modifier.padding(bottom = Dimens.small()),
            style = AppTypography.titleStyle(),
            color = colors.textPrimary,
        )
        }

    // Without a repository the scene shows only the title and the hint, and it returns before
    // collecting any flow.
    if (repository == null) {
        Column(
            modifier = modifier.fillMaxSize()
                .background(colors.canvas)
                .padding(start = Dimens.large(), top = Dimens.large(), end = Dimens.large()),
        ) {
            title()
            Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                Text(
                    text = "Sign in to a server to save queues.",
                    style = AppTypography.bodyStyle(),
                    color = colors.textSecondary,
                )
            }
        }
        return
    }

    // From here on the repository is non-null. collectAsState re-reads its queues as they change,
    // so renames and deletions show up without a manual refresh.
    val queues by repository.queues.collectAsState()
    // Padding is passed as contentPadding rather than as a modifier, so rows scroll through it to
    // the edges. The bottom edge uses Dimens.bottomInset instead of the large spacing used on the
    // other sides.
    SavedQueuesList(
        queues = queues,
        onSelect = onSelect,
        onRename = { id, name -> repository.rename(id, name) },
        onDelete = repository::remove,
        modifier = modifier.fillMaxSize().background(colors.canvas),
        contentPadding = PaddingValues(
            start = Dimens.large(),
            top = Dimens.large(),
            end = Dimens.large(),
            bottom = Dimens.bottomInset(),
        ),
        header = title,
    )
}

/**
 * Modal variant: a dimmed, full-window scrim holding a fixed-width card with the same list and a
 * Done button.
 */
@Composable
fun SavedQueuesSheet(
    repository: SavedPlayQueueRepository,
    onSelect: (SavedPlayQueue) -> Unit,
    onDone: () -> Unit,
) {
    val colors = DesktopThemeColors.colors
    val queues by repository.queues.collectAsState()
    val modalShape = RoundedCornerShape(AppShapes.large())

    // Presses on the scrim around the card call onDone, so pressing outside the card dismisses the
    // sheet.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.Black.copy(alpha = 0.5f))
            .onPress(onDone),
        contentAlignment = Alignment.Center,
    ) {
        // The empty onPress gives presses inside the card their own no-op handler, keeping them
        // separate from the scrim's onDone.
        Column(
            modifier = Modifier
                .width(460.dp)
                .heightIn(min = 360.dp, max = 560.dp)
                .shadow(24.dp, modalShape)
                .clip(modalShape)
                .background(colors.chrome)
                .border(1.dp, colors.focused, modalShape)
                .onPress {}
                .padding(Dimens.medium()),
            verticalArrangement = Arrangement.spacedBy(Dimens.small()),
        ) {
            Text(
                text = "Saved Queues",
                style = AppTypography.sheetTitleStyle(),
                color = colors.textPrimary,
            )

            // No header is passed because the title is a separate Text above. weight(1f, fill =
            // false) lets the list grow only into the space left by the title and button, within
            // the card's 360 to 560 dp height, while heightIn reserves at least 240 dp for rows.
            SavedQueuesList(
                queues = queues,
                onSelect = onSelect,
                onRename = { id, name -> repository.rename(id, name) },
                onDelete = repository::remove,
                modifier = Modifier.weight(1f, fill = false).heightIn(min = 240.dp).fillMaxWidth(),
            )

            Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End) {
                // Done and a press on the scrim both call onDone.
                primaryButton("Done", onClick = onDone)
            }
        }
    }
}
