package app.renlevo.desktop.scenes

import app.renlevo.android.model.SongMenuAction

object ContextMenuLabels {
    fun labelFor(action: SongMenuAction): String = when (action) {
        SongMenuAction.SHOW_IN_FINDER -> "Show in File Manager"
        // A null argument builds the label without a track list.
        SongMenuAction.SEND_TO_ROCKBOX -> RockboxTracks.buildSendLabel(null)
        else -> action.title
    }
}
