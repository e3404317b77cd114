package app.renlevo.desktop.scenes

/** Actions of the cover image context menu, each with its menu label. */
enum class ImageAction(val label: String) {
    OPEN("Open in Image Viewer"),
    COPY("Copy Image"),
    /**
     * This label also titles the save dialog.
     */
    SAVE("Save Image As\u2026"),
}
