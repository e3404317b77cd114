package app.renlevo.desktop.scenes

import androidx.compose.foundation.ContextMenuItem
import app.renlevo.android.model.HomePin
import app.renlevo.android.model.HomePinUtils
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Desktop "Pin to Home" menu. Every pin menu is a right-click entry that either
 * opens the row chooser or shows a submenu of the existing Home rows.
 *
 * The host installs the pin callbacks once; call sites add a `ContextMenuItem`
 * via [pinContextItem] or a submenu via [buildPinMenu].
 */
object HomePinMenu {

    sealed interface PinMenuState {
        data class Choose(val pin: HomePin) : PinMenuState
        data class NewRow(val pin: HomePin) : PinMenuState
    }

    /**
     * null means no chooser is open; chooseRow and newRow replace any open state, and dismiss
     * clears it.
     */
    private val menuState = MutableStateFlow<PinMenuState?>(null)
    val menuFlow: StateFlow<PinMenuState?> = menuState.asStateFlow()

    /**
     * Volatile so callbacks installed by the host on one thread are seen where menus are built.
     * Until installed, nothing counts as pinned.
     */
    @Volatile
    var pinsProvider: () -> List<HomePin> = { emptyList() }

    @Volatile
    var pinAction: (HomePin, String) -> Unit = { _, _ -> }

    @Volatile
    var kindAction: (HomePin.Kind, String) -> Unit = { _, _ -> }

    fun pinLabel(pin: HomePin): String {
        val alreadyPinned = HomePinUtils.findPin(pinsProvider(), pin.kind, pin.itemId) != null
        return if (alreadyPinned) "Pinned to Home" else "Pin to Home"
    }

    fun chooseRow(pin: HomePin) {
        menuState.value = PinMenuState.Choose(pin)
    }

    fun newRow(pin: HomePin) {
        menuState.value = PinMenuState.NewRow(pin)
    }

    fun dismiss() {
        menuState.value = null
    }

    /** Builds the pin submenu: the plain "Pinned" entry, one entry per existing Row,
     *  "New Row…", and "Unpin from Home" when the item is already pinned. */
    fun buildPinMenu(pin: HomePin): MenuEntry.Submenu {
        // Read once so the unpin check and the row list come from the same snapshot. pinLabel
        // reads the provider again.
        val current = pinsProvider()
        val alreadyPinned = HomePinUtils.findPin(current, pin.kind, pin.itemId) != null
        val label = pinLabel(pin)
        val entries = mutableListOf<MenuEntry>()
        // Unlike the named row entries, this passes no row name to pinAction.
        entries.add(MenuEntry.Item("Pinned") { pinAction(pin, "") })
        HomePinUtils.nonBlankRows(current).forEach { row ->
            entries.add(MenuEntry.Item(row) { pinAction(pin, row) })
        }
        entries.add(MenuEntry.Item("New Row…") { newRow(pin) })
        // Unpinning goes through kindAction and identifies the item only by kind and itemId.
        if (alreadyPinned) {
            entries.add(MenuEntry.Divider)
            entries.add(MenuEntry.Item("Unpin from Home") {
                kindAction(pin.kind, pin.itemId)
            })
        }
        return MenuEntry.Submenu(label, entries)
    }

    fun pinContextItem(pin: HomePin): ContextMenuItem =
        ContextMenuItem(pinLabel(pin)) { chooseRow(pin) }
}
