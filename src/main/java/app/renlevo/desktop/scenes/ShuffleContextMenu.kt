/*
 * Builds a context-menu item that toggles an exclusion through the current session repository. Its
 * label depends on whether an exclusion is active for the scope and id when the item is built.
 */
package app.renlevo.desktop.scenes

import androidx.compose.foundation.ContextMenuItem

import app.renlevo.android.model.ExclusionScope
import app.renlevo.android.model.SessionHolder
import app.renlevo.android.model.SnoozeLabels

object ShuffleContextMenu {

    fun createMenuEntry(
        scope: ExclusionScope,
        id: String?,
        action: String,
        value: String? = null,
    ): MenuEntry.MenuItem? {
        // Yields null when no session exists or the id is null or empty.
        val repo = SessionHolder.current ?: return null
        if (id.isNullOrEmpty()) return null
        return MenuEntry.MenuItem(
            label = SnoozeLabels.actionLabel(repo.hasActive(scope, id)),
            onClick = { repo.toggle(scope, id, action, value) },
        )
    }

    fun contextMenuItem(scope: ExclusionScope, id: String?, action: String): ContextMenuItem? =
        createMenuEntry(scope, id, action)?.let { ContextMenuItem(label = it.label, onClick = it.onClick) }
}
