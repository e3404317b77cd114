package app.renlevo.desktop.rockbox

import app.renlevo.android.model.Track
import java.util.UUID

/**
 * One queued send of [tracks] to the device. [sourceLabel] describes where the send came from;
 * [onFinished], if set, is called with the progress once the send finishes.
 */
data class RockboxSendJob(
    val tracks: List<Track>,
    val id: String = UUID.randomUUID().toString(),
    val playlistName: String? = null,
    val playlistId: String? = null,
    val sourceLabel: String = "Songs",
    val manifestFormat: String? = null,
    val supersededPaths: Map<String, String> = emptyMap(),
    val auto: Boolean = false,
    val onFinished: ((RockboxSendProgress) -> Unit)? = null
)
