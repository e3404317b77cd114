package app.renlevo.desktop.scenes

import app.renlevo.android.model.Track

/**
 * Handles preview-related context menu actions (start/stop track preview).
 */
object PreviewMenuAction {

    @Volatile var onPreview: ((Track) -> Unit)? = null
    @Volatile var currentPreviewId: () -> String? = { null }
    @Volatile var isPreviewable: (Track) -> Boolean = { true }

    /**
     * Creates a "Preview" or "Stop Preview" context‑menu item for [track].
     * Returns `null` if no preview handler is set or the given track cannot be previewed.
     */
    fun createPreviewItem(track: Track): MenuEntry.Item? {
        val preview = onPreview ?: return null
        val isCurrentPreview = currentPreviewId() == track.id
        // The currently previewing track always gets an item, even if not previewable, so its
        // preview can still be stopped.
        if (!isCurrentPreview && !isPreviewable(track)) return null

        val label = if (isCurrentPreview) "Stop Preview" else "Preview"
        // The same handler serves both labels.
        return MenuEntry.Item(label) { preview(track) }
    }
}
