package app.renlevo.desktop.scenes

import androidx.compose.foundation.ContextMenuItem
import app.renlevo.android.api.MediaKind
import app.renlevo.android.model.StreamingService

/**
 * Shared "Save to Library" menu item for streaming entries, available both as a [MenuEntry.Item]
 * and as a [ContextMenuItem].
 */
internal object SaveToLibraryMenu {

    /** Callback invoked when a "Save to Library" item is clicked. */
    @Volatile
    private var saveAction: (id: String, kind: MediaKind) -> Unit = { _, _ -> }

    fun setSaveAction(action: (id: String, kind: MediaKind) -> Unit) {
        saveAction = action
    }

    /** Menu item for [MenuEntry] menus, or null when [id] names no streaming service. */
    fun createMenuItem(id: String?, kind: MediaKind): MenuEntry.Item? {
        if (id == null || StreamingService.fromId(id) == null) return null
        // saveAction is read when clicked, not when built, so a later setSaveAction also changes
        // items already created.
        return MenuEntry.Item("Save to Library", onClick = { saveAction(id, kind) })
    }

    /** [ContextMenuItem] variant, or null when [id] names no streaming service. */
    fun createContextMenuItem(id: String?, kind: MediaKind): ContextMenuItem? {
        if (id == null || StreamingService.fromId(id) == null) return null
        return ContextMenuItem("Save to Library", onClick = { saveAction(id, kind) })
    }
}
