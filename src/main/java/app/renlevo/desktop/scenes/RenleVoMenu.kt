package app.renlevo.desktop.scenes

import androidx.compose.runtime.Composable

/** The app's drop-down menus. */
object RenleVoMenu {
    /**
     * [content] with [items] (built when it opens) as its menu ([RenleVoContextMenuArea] and
     * [RenleVoMenuButton]): a secondary click opens it, and so does a press that [content] does not take itself.
     */
    @Composable
    fun CapsuleButton(items: () -> List<MenuEntry>, content: @Composable () -> Unit) =
        RenleVoContextMenuArea(items) { RenleVoMenuButton(items, content = content) }
}
