package app.renlevo.desktop.librarydoctor

import java.awt.Desktop
import java.nio.file.Files
import java.nio.file.LinkOption
import java.nio.file.Path

/**
 * The system-backed Trash provider, using the `java.awt.Desktop` `MOVE_TO_TRASH` action, so the
 * user can restore the file from the OS Trash.
 *
 * When the action is unsupported, or the move to the Trash fails, [TrashMoveException] is thrown:
 * there is no permanent-delete fallback.
 *
 * moveToTrash returns null: `Desktop` does not expose the Trash location, so there is no new path
 * to hand back.
 */
object SystemTrash : TrashProvider {
    @Throws(TrashMoveException::class)
    override fun moveToTrash(path: Path): Path? {
        val desktop = if (Desktop.isDesktopSupported()) Desktop.getDesktop() else null
        // "!= true" rejects both a missing Desktop (null) and an unsupported action; after it,
        // desktop is smart-cast to non-null.
        if (desktop?.isSupported(Desktop.Action.MOVE_TO_TRASH) != true) {
            throw TrashMoveException.trashFailed("This system offers no Trash to this app.")
        }
        // With NOFOLLOW_LINKS the link itself is checked, so a trashed symlink whose target
        // remains counts as gone.
        return if (desktop.moveToTrash(path.toFile()) && !Files.exists(path, LinkOption.NOFOLLOW_LINKS)) {
            null // the Trash location is not known here
        } else {
            // The OS refused, or reported success while the path still exists: both count as failure.
            throw TrashMoveException.trashFailed("")
        }
    }
}
