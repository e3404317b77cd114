/*
 * Draws a modal Quick Play editor over a dimmed backdrop, where the user reorders, removes and
 * adds custom tiles, and a second sheet for picking one target of a chosen kind. The editor keeps
 * no copy of the list. Each edit is computed by a QuickPlayExtras helper from the passed-in list
 * and handed back through onChange, so the caller must feed the new list back in before the screen
 * changes. Choosing a kind sets showingPicker, which composes QuickPlayTargetPicker on top. The
 * picker loads targets through the caller's suspend loader and reports either a pick or a cancel,
 * and both clear showingPicker. Small private composables supply the sheet frame, group labels,
 * search field and row buttons.
 */
package app.renlevo.desktop.scenes

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.KeyboardArrowUp
import androidx.compose.material.icons.filled.RemoveCircle
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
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
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import app.renlevo.android.model.QuickPlayExtra
import app.renlevo.android.model.QuickPlayExtras
import app.renlevo.android.model.QuickPlayLabels
import app.renlevo.desktop.AppShapes
import app.renlevo.desktop.AppTypography
import app.renlevo.desktop.DesktopThemeColors
import app.renlevo.desktop.Dimens
import app.renlevo.desktop.onPress
import app.renlevo.desktop.primaryButton
import app.renlevo.desktop.withContentDescription

import kotlinx.coroutines.CancellationException

/** Editor do Quick Play: lista de extras próprios e os tipos que abrem o seletor de alvo. */
@Composable
fun QuickPlayExtrasEditor(
    list: List<QuickPlayExtra>,
    availability: QuickPlayExtras.Availability,
    loadTargets: suspend (QuickPlayExtra.Kind) -> List<QuickPlayExtra>,
    onChange: (List<QuickPlayExtra>) -> Unit,
    onClose: () -> Unit,
) {
    val colors = DesktopThemeColors.current
    // Null means no picker is open. A kind value opens the picker for that kind, and it stays open
    // until a pick or a cancel resets it to null.
    var showingPicker by remember { mutableStateOf<QuickPlayExtra.Kind?>(null) }
    // onClose runs both from the Done button and from a press on the dimmed backdrop around the
    // card.
    QuickPlaySheet(onDismiss = onClose) {
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Text("Edit Quick Play", style = AppTypography.titleSmall, color = colors.textPrimary)
            Spacer(Modifier.weight(1f))
            primaryButton("Done", onClose)
        }
        // weight(1f, fill = false) lets this column shrink to its content, yet stay within the
        // card's height cap from QuickPlaySheet. Content taller than the remaining space then
        // scrolls instead of pushing the card past 640dp.
        Column(
            Modifier.weight(1f, fill = false).fillMaxWidth()
                .verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(Dimens.Spacing.small),
        ) {
            QuickPlayGroupLabel("Your Tiles")
            // With an empty list only this placeholder shows, because forEachIndexed below draws
            // no rows.
            if (list.isEmpty()) {
                Text(
                    "No tiles of your own yet.",
                    style = AppTypography.bodyMedium,
                    color = colors.textTertiary,
                )
            }
            list.forEachIndexed { index, extra ->
                Row(
                    Modifier.fillMaxWidth().padding(vertical = 4.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(Dimens.Spacing.small),
                ) {
                    Icon(
                        kindIcon(extra.kind), null,
                        Modifier.width(24.dp).size(18.dp), tint = colors.resolvedAccentSolid,
                    )
                    Column(Modifier.weight(1f), verticalArrangement = Arrangement.Top) {
                        Text(extra.name, style = AppTypography.bodyMedium,
                            color = colors.textPrimary, maxLines = 1, overflow = TextOverflow.Ellipsis)
                        // An extra that the availability data marks as unavailable shows this
                        // warning in place of its normal kind description.
                        val sub = if (QuickPlayExtras.isUnavailable(extra, availability))
                            "Not found on this server, hidden on Home"
                        else QuickPlayLabels.describe(extra.kind)
                        Text(sub, style = AppTypography.bodySmall, color = colors.textTertiary)
                    }
                    // The first row cannot move up and the last cannot move down, so a single-row
                    // list has both arrows disabled. A disabled QuickPlayRowAction has no press
                    // handler, so the moveByOffset calls are only reached with valid offsets.
                    QuickPlayRowAction(Icons.Filled.KeyboardArrowUp, "Move up", enabled = index > 0) {
                        onChange(QuickPlayExtras.moveByOffset(index, -1, list))
                    }
                    QuickPlayRowAction(Icons.Filled.KeyboardArrowDown, "Move down", enabled = index < list.lastIndex) {
                        onChange(QuickPlayExtras.moveByOffset(index, 1, list))
                    }
                    QuickPlayRowAction(Icons.Filled.RemoveCircle, "Remove from Quick Play") {
                        // Removal targets the extra's id, not its index, so the row that was drawn
                        // is the one removed even if the list order has changed.
                        onChange(QuickPlayExtras.removeExtraById(extra.id, list))
                    }
                }
            }
            // Only the canAddMore check below decides whether new tiles may be added. This text
            // merely states the limit.
            Text(
                "Shuffle Mix, Random Album, Favorites and Random Artist always come first. " +
                    "Up to four tiles of your own follow them.",
                style = AppTypography.bodySmall,
                color = colors.textTertiary,
            )
            Spacer(Modifier.height(Dimens.Spacing.small))
            QuickPlayGroupLabel("Add a Tile")
            // When canAddMore is false, the kind rows are replaced by a note, so no picker can be
            // opened until a tile is removed.
            if (QuickPlayExtras.canAddMore(list)) {
                // One row is drawn for every Kind entry. Pressing a row stores that kind in
                // showingPicker, which composes the picker below.
                QuickPlayExtra.Kind.entries.forEach { kind ->
                    Row(
                        Modifier.fillMaxWidth()
                            .clip(RoundedCornerShape(AppShapes.small))
                            .onPress { showingPicker = kind }
                            .padding(vertical = 6.dp),
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(Dimens.Spacing.small),
                    ) {
                        Icon(
                            kindIcon(kind), null,
                            Modifier.width(24.dp).size(18.dp), tint = colors.resolvedAccentSolid,
                        )
                        Text(
                            QuickPlayLabels.shortName(kind),
                            style = AppTypography.bodyMedium,
                            color = colors.resolvedAccentSolid,
                        )
                    }
                }
            } else {
                Text(
                    "Quick Play holds four tiles of your own. Remove one to add another.",
                    style = AppTypography.bodyMedium,
                    color = colors.textTertiary,
                )
            }
        }
    }
    // The picker is composed after the editor's sheet, so its own full-screen backdrop covers the
    // editor and takes all presses while it is open. On a pick, the .extras list from addExtra's
    // result goes to onChange and the picker closes in the same handler.
    showingPicker?.let { kind ->
        QuickPlayTargetPicker(
            kind = kind,
            existing = list,
            load = loadTargets,
            onPicked = { target ->
                onChange(QuickPlayExtras.addExtra(target, list).extras)
                showingPicker = null
            },
            onCancel = { showingPicker = null },
        )
    }
}

/** Seletor de alvo de um único kind, com filtro de nome. */
@Composable
private fun QuickPlayTargetPicker(
    kind: QuickPlayExtra.Kind,
    existing: List<QuickPlayExtra>,
    load: suspend (QuickPlayExtra.Kind) -> List<QuickPlayExtra>,
    onPicked: (QuickPlayExtra) -> Unit,
    onCancel: () -> Unit,
) {
    val colors = DesktopThemeColors.current
    // Keying these states on kind resets the loaded list, the failure flag and the query whenever
    // the kind changes. Otherwise a list or search text from another kind would briefly show.
    var used by remember(kind) { mutableStateOf<List<QuickPlayExtra>?>(null) }
    var failed by remember(kind) { mutableStateOf(false) }
    var query by remember(kind) { mutableStateOf("") }
    // The load restarts when kind changes and is cancelled when the picker leaves composition, for
    // example on a pick or a cancel.
    LaunchedEffect(kind) {
        // CancellationException is rethrown so coroutine cancellation propagates normally instead
        // of being shown as a load failure. Any other exception sets failed, and used then stays
        // null.
        try { used = load(kind) } catch (e: CancellationException) { throw e } catch (_: Exception) { failed = true }
    }
    QuickPlaySheet(onDismiss = onCancel) {
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Box(
                Modifier.clip(RoundedCornerShape(AppShapes.medium))
                    .background(colors.focused)
                    .onPress(onCancel)
                    .padding(horizontal = Dimens.Spacing.large, vertical = 10.dp),
            ) { Text("Cancel", style = AppTypography.labelLarge, color = colors.textPrimary) }
            Spacer(Modifier.weight(1f))
            Text(
                QuickPlayLabels.shortName(kind),
                style = AppTypography.titleSmall,
                color = colors.textPrimary,
            )
            Spacer(Modifier.weight(1f))
        }
        // Copying the delegated state into a local val lets the null check in the when branches
        // smart-cast items to a non-null list.
        val items = used
        // The branch order matters. failed is tested first because used is still null after a
        // failure, and testing null first would leave the spinner showing for good.
        when {
            failed -> QuickPlayPickerNote("Couldn't load the list.")
            items == null -> Box(
                Modifier.fillMaxWidth().weight(1f),
                contentAlignment = Alignment.Center,
            ) {
                CircularProgressIndicator(
                    modifier = Modifier.size(22.dp),
                    color = colors.accentSolid,
                    strokeWidth = 2.dp,
                )
            }
            items.isEmpty() -> QuickPlayPickerNote("Nothing to choose from on this server.")
            else -> {
                // The search field shows only once a non-empty list has loaded. The query filters
                // the loaded list locally without calling the loader again.
                QuickPlayField(query = query, hint = "Search", onChange = { query = it })
                LazyColumn(Modifier.weight(1f).fillMaxWidth()) {
                    val filtered = QuickPlayLabels.filterByName(items, query)
                    // Keying rows by id keeps row identity stable as the filter changes.
                    // LazyColumn rejects duplicate keys, so the loaded targets must have distinct
                    // ids.
                    items(filtered, key = { it.id }) { target ->
                        Row(
                            Modifier.fillMaxWidth()
                                .clickable { onPicked(target) }
                                .padding(vertical = 6.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            Text(target.name, style = AppTypography.bodyMedium, color = colors.textPrimary)
                        }
                    }
                }
            }
        }
    }
}

/** Nota pequena no seletor de alvo do extras editor. */
@Composable
private fun ColumnScope.QuickPlayPickerNote(text: String) {
    // The ColumnScope receiver makes weight(1f) available, so the note fills the card's remaining
    // height and sits centred, in the same way as the loading spinner.
    Box(
        Modifier.fillMaxWidth().weight(1f),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            text = text,
            style = AppTypography.bodyMedium,
            color = DesktopThemeColors.current.textSecondary,
        )
    }
}

/** Escurecimento de tela cheia com o cartao do editor centralizado. */
@Composable
private fun QuickPlaySheet(onDismiss: () -> Unit, content: @Composable ColumnScope.() -> Unit) {
    val colors = DesktopThemeColors.current
    // A press anywhere on the backdrop outside the card calls onDismiss.
    Box(
        Modifier.fillMaxSize()
            .background(Color.Black.copy(alpha = 0.35f))
            .onPress(onDismiss),
        contentAlignment = Alignment.Center,
    ) {
        // The card is at least 460dp tall, so the picker's states keep one size while loading.
        // Content above the 640dp cap must scroll inside the card. Because padding comes before
        // shadow, the xLarge margin lies outside the visible card.
        Column(
            Modifier.width(460.dp)
                .heightIn(min = 460.dp, max = 640.dp)
                .padding(vertical = Dimens.Spacing.xLarge)
                .shadow(24.dp, RoundedCornerShape(AppShapes.large))
                .clip(RoundedCornerShape(AppShapes.large))
                .background(colors.chrome)
                .border(1.dp, colors.focused, RoundedCornerShape(AppShapes.large))
                // Clicks on the card must not reach the dimmed backdrop.
                .onPress {}
                .padding(Dimens.Spacing.large),
            verticalArrangement = Arrangement.spacedBy(Dimens.Spacing.medium),
            content = content,
        )
    }
}

/** Rotulo de grupo pequeno no editor. */
@Composable
private fun QuickPlayGroupLabel(text: String) {
    Text(text, style = AppTypography.labelLarge, color = DesktopThemeColors.current.textSecondary)
}

/** Campo de busca leve usado no seletor de alvo do Quick Play. */
@Composable
private fun QuickPlayField(query: String, hint: String, onChange: (String) -> Unit) {
    val colors = DesktopThemeColors.current
    Box(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(AppShapes.small))
            .background(colors.inputBackground).border(1.dp, colors.focused, RoundedCornerShape(AppShapes.small))
            .padding(horizontal = Dimens.Spacing.small, vertical = 8.dp),
    ) {
        // The hint shares the Box with the text field and is drawn beneath it, visible only while
        // the query is empty, which makes it work as a placeholder.
        if (query.isEmpty()) {
            Text(hint, style = AppTypography.bodyMedium, color = colors.textTertiary)
        }
        BasicTextField(
            value = query, onValueChange = onChange,
            modifier = Modifier.withContentDescription(hint).fillMaxWidth(),
            singleLine = true,
            textStyle = TextStyle(color = colors.textPrimary, fontSize = AppTypography.bodyMedium.fontSize),
            cursorBrush = SolidColor(colors.accentSolid),
        )
    }
}

/** Botao pequeno usado em cada linha (mover e remover). */
@Composable
private fun QuickPlayRowAction(
    icon: ImageVector,
    desc: String,
    enabled: Boolean = true,
    onClick: () -> Unit,
) {
    val colors = DesktopThemeColors.current
    // A disabled button gets no press modifier at all, so clicks on it do nothing. Its icon is
    // dimmed to 40% of the tertiary text colour to show this.
    Box(
        Modifier.size(24.dp)
            .clip(RoundedCornerShape(AppShapes.small))
            .then(if (enabled) Modifier.onPress(onClick) else Modifier),
        contentAlignment = Alignment.Center,
    ) {
        Icon(
            icon, desc, Modifier.size(18.dp),
            tint = if (enabled) colors.textSecondary else colors.textTertiary.copy(alpha = 0.4f),
        )
    }
}
