/*
 * Bundles what one download-folder row shows with the callbacks it calls, so the row's only logic
 * is deriving isMoving from phase.
 */
package app.renlevo.desktop.scenes

import app.renlevo.desktop.data.FolderMoveController
import java.nio.file.Path

/**
 * State and callbacks for one download folder row.
 */
internal data class DownloadFolderRowState(
    val displayPath: String,
    val usesChosenFolder: Boolean,
    val isAvailable: Boolean,
    val canChangeFolder: Boolean,
    val phase: FolderMoveController.MoveState,
    val onPickFolder: () -> Path?,
    val onStart: (FolderMoveController.MoveTarget) -> Unit,
    val onCancelMove: () -> Unit,
    val onClearMessage: () -> Unit,
    val onShown: () -> Unit,
) {
    /**
     * True only while phase is the Moving state, and worked out again on each read so it always
     * matches the current phase.
     */
    val isMoving: Boolean get() = phase is FolderMoveController.MoveState.Moving
}
