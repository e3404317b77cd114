package app.renlevo.desktop.scenes

import androidx.compose.runtime.Composable
import androidx.compose.runtime.staticCompositionLocalOf

import app.renlevo.android.model.SourcePreference
import app.renlevo.desktop.scenes.MenuEntry.MenuSection
import app.renlevo.desktop.scenes.MenuEntry.ToggleMenuItem

/** Ambient source selector; null unless one is provided. */
val LocalSourceSelector = staticCompositionLocalOf<SourceSelector?> { defaultSourceSelector() }

/** Wraps [content] in the AutoMix source menu when a selector is provided; otherwise shows it unchanged. */
@Composable
fun AutoMixSourceMenuArea(content: @Composable () -> Unit) {
    val selector = LocalSourceSelector.current
    if (selector == null) {
        content()
        return
    }
    ActionableContainer.CapsuleButton(
        menuEntries = { wrapSourceMenu(selector) },
    ) { content() }
}

/**
 * Default is null, so the area renders its content plain until a provider supplies a selector.
 */
private fun defaultSourceSelector(): SourceSelector? = null

private fun wrapSourceMenu(selector: SourceSelector): List<MenuEntry> =
    listOf(buildSourceMenu(selector))

/** "AutoMix seeds from" section; ticks the selected source; pick fires onSelect when different. */
fun buildSourceMenu(selector: SourceSelector): MenuSection {
    // Read once when the menu is built, so the ticks reflect the selection at that moment.
    val current = selector.selected()
    return MenuSection(
        label = "AutoMix seeds from",
        entries = SourcePreference.entries.map { option ->
            ToggleMenuItem(
                label = seedSourceLabel(option),
                checked = option == current,
                onClick = { selectSource(option, selector) },
            )
        },
    )
}

private fun selectSource(option: SourcePreference, selector: SourceSelector) {
    // Re-reads the selection at pick time, so picking the already-selected source never fires
    // onSelect.
    if (option != selector.selected()) {
        selector.onSelect(option)
    }
}
