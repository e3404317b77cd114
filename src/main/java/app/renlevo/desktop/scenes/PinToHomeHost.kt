/*
 * Draws a modal pin-to-Home menu over the whole window, driven by the value HomePinMenu.menuFlow
 * emits: null draws nothing, Choose lists where to pin an item, and NewRow asks for a row name.
 * PinToHomeHost collects that flow and renders one branch inside a centred card, while PromptRow
 * and PromptButton turn each option into clickable text. The private action functions forward each
 * choice to HomePinMenu's pinAction, kindAction or newRow callbacks. Each choice except New Row
 * then calls HomePinMenu.dismiss, so HomePinMenu, not local state, decides when the menu closes.
 */
package app.renlevo.desktop.scenes

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.unit.dp

import app.renlevo.android.model.HomePin
import app.renlevo.android.model.HomePinUtils
import app.renlevo.desktop.AppTypography
import app.renlevo.desktop.DesktopThemeColors
import app.renlevo.desktop.Dimens

/**
 * Recomposes whenever menuFlow emits, because the state value is read during composition. The pin
 * list is fetched from pinsProvider on every recomposition of the Choose branch rather than
 * cached.
 */
@Composable
fun PinToHomeHost() {
    // A null state means no menu is open, so the composable returns before drawing the scrim or
    // the card.
    val state = readPinState(HomePinMenu.menuFlow.collectAsState())
    if (state == null) return
    val colors = DesktopThemeColors.getColors()
    
    // A full-window translucent scrim whose click closes the menu, so clicking anywhere outside
    // the card counts as a dismissal.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.Black.copy(alpha = 0.35f))
            .withClickAction({ closeMenu() }),
        contentAlignment = Alignment.Center
    ) {
        // The card gets its own no-op click handler so that clicks on its padding or empty space
        // are consumed here and do not fall through to the scrim's close action.
        Column(
            modifier = Modifier
                .width(340.dp)
                .background(colors.elevated, RoundedCornerShape(12.dp))
                .withClickAction({ noOp() })
                .padding(Dimens.Spacing.large()),
            horizontalAlignment = Alignment.Start,
            verticalArrangement = Arrangement.spacedBy(Dimens.Spacing.medium())
        ) {
            when (state) {
                is HomePinMenu.PinMenuState.Choose -> {
                    val currentState = state
                    val pins: List<HomePin> = HomePinMenu.pinsProvider.invoke()
                    val pin: HomePin = currentState.pin
                    Text(
                        text = HomePinMenu.pinLabel(pin),
                        color = colors.textPrimary,
                        style = AppTypography.Typography.titleLarge()
                    )
                    // Passes an empty name to pinAction, which is how this option differs from the
                    // named-row options below.
                    PromptRow(
                        label = "Pinned",
                        onClick = { pinWithoutName(pin) }
                    )
                    // Each non-blank row name from the current pins becomes an option, and
                    // clicking it pins the item with that name. With no such rows, only Pinned and
                    // New Row… appear above the optional unpin entry.
                    HomePinUtils.nonBlankRows(pins).forEach { row ->
                        PromptRow(
                            label = row,
                            onClick = { pinWithName(pin, row) }
                        )
                    }
                    // Unlike the other options, this does not dismiss. It hands the pin to
                    // HomePinMenu.newRow and leaves the overlay up for whatever state that
                    // produces.
                    PromptRow(
                        label = "New Row…",
                        onClick = { unpinItem(pin) }
                    )
                    // Unpinning is offered only when a pin with this kind and itemId already
                    // exists in the list.
                    if (HomePinUtils.findPin(pins, pin.kind, pin.itemId) != null) {
                        PromptRow(
                            label = "Unpin from Home",
                            destructive = true,
                            onClick = { unpinFromHome(pin) }
                        )
                    }
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.End,
                        verticalAlignment = Alignment.Top
                    ) {
                        PromptButton(
                            label = "Cancel",
                            onClick = { cancelMenu() }
                        )
                    }
                }
                
                is HomePinMenu.PinMenuState.NewRow -> {
                    val currentState = state
                    // The typed name is keyed on the current state, so a different NewRow value
                    // starts again from an empty field.
                    val name = remember(currentState) { mutableStateOf("") }
                    Text(
                        text = "New Row",
                        color = colors.textPrimary,
                        style = AppTypography.Typography.titleLarge()
                    )
                    Text(
                        text = "A Home row with your own name, for albums, artists and playlists.",
                        color = colors.textSecondary,
                        style = AppTypography.Typography.bodySmall()
                    )
                    Box(
                        modifier = Modifier
                            .fillMaxWidth()
                            .background(colors.inputBackground, RoundedCornerShape(8.dp))
                            .padding(horizontal = Dimens.Spacing.medium(), vertical = 8.dp),
                        contentAlignment = Alignment.TopStart
                    ) {
                        // Placeholder shown only while the field is empty. It shares the Box's
                        // top-start corner with the text field, which is drawn after it and
                        // therefore on top.
                        if (readName(name).isEmpty()) {
                            Text(
                                text = "Name",
                                color = colors.textTertiary,
                                style = AppTypography.Typography.labelLarge()
                            )
                        }
                        BasicTextField(
                            value = readName(name),
                            onValueChange = { onNameChanged(name, it) },
                            modifier = Modifier.fillMaxWidth(),
                            textStyle = AppTypography.Typography.labelLarge().copy(color = colors.textPrimary),
                            singleLine = true,
                            cursorBrush = SolidColor(colors.accentSolid)
                        )
                    }
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(Dimens.Spacing.medium(), Alignment.End),
                        verticalAlignment = Alignment.Top
                    ) {
                        PromptButton(
                            label = "Cancel",
                            onClick = { closeAfterPrompt() }
                        )
                        // submitNewRow casts its state argument to NewRow, so it must only be
                        // called from within this branch.
                        PromptButton(
                            label = "Add",
                            onClick = { submitNewRow(state, name) }
                        )
                    }
                }
            }
        }
    }
}

/**
 * A full-width clickable line of text. Destructive entries use the destructive colour instead of
 * the primary text colour.
 */
@Composable
private fun PromptRow(label: String, destructive: Boolean = false, onClick: () -> Unit) {
    val colors = DesktopThemeColors.getColors()
    Text(
        text = label,
        modifier = Modifier
            .fillMaxWidth()
            .withClickAction(onClick)
            .padding(vertical = 6.dp),
        color = if (destructive) colors.destructive else colors.textPrimary,
        style = AppTypography.Typography.labelLarge()
    )
}

/**
 * Unlike PromptRow, the clickable area is only as wide as the label plus its horizontal padding,
 * and the label is always drawn in the accent colour.
 */
@Composable
private fun PromptButton(label: String, onClick: () -> Unit) {
    val colors = DesktopThemeColors.getColors()
    Text(
        text = label,
        modifier = Modifier
            .withClickAction(onClick)
            .padding(horizontal = Dimens.Spacing.medium(), vertical = 6.dp),
        color = colors.accentSolid,
        style = AppTypography.Typography.labelLarge()
    )
}

// Click handling without a ripple indication
private fun Modifier.withClickAction(onClick: () -> Unit): Modifier =
    this.then(Modifier.clickable(interactionSource = MutableInteractionSource(), indication = null, onClick = onClick))

/**
 * Reading value here, inside composition, is what subscribes PinToHomeHost to later emissions.
 */
private fun readPinState(getter: State<HomePinMenu.PinMenuState?>): HomePinMenu.PinMenuState? = getter.value
private fun readName(getter: MutableState<String>): String = getter.value
private fun writeName(getter: MutableState<String>, value: String) { getter.value = value }

private fun noOp() {}
/**
 * All three close helpers do the same thing. They exist only to give each call site its own name.
 */
private fun closeMenu() = HomePinMenu.dismiss()
private fun cancelMenu() = HomePinMenu.dismiss()
private fun closeAfterPrompt() = HomePinMenu.dismiss()

private fun pinWithoutName(pin: HomePin) {
    HomePinMenu.pinAction.invoke(pin, "")
    HomePinMenu.dismiss()
}

private fun pinWithName(pin: HomePin, name: String) {
    HomePinMenu.pinAction.invoke(pin, name)
    HomePinMenu.dismiss()
}

private fun unpinItem(pin: HomePin) {
    HomePinMenu.newRow(pin)
}

private fun unpinFromHome(pin: HomePin) {
    // Passes the pin's kind and itemId rather than the pin itself, then closes the menu.
    HomePinMenu.kindAction.invoke(pin.kind, pin.itemId)
    HomePinMenu.dismiss()
}

private fun onNameChanged(nameState: MutableState<String>, newName: String) {
    writeName(nameState, newName)
}

private fun submitNewRow(state: HomePinMenu.PinMenuState, nameState: MutableState<String>) {
    // When HomePinUtils.isNotBlank rejects the typed name, nothing is pinned, but the menu still
    // closes. An accepted name is passed to pinAction exactly as typed, without trimming.
    if (HomePinUtils.isNotBlank(readName(nameState))) {
        HomePinMenu.pinAction.invoke((state as HomePinMenu.PinMenuState.NewRow).pin, readName(nameState))
    }
    HomePinMenu.dismiss()
}
