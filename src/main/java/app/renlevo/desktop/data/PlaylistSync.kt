/*
 * Connects desktop callers to the shared playlist-add queue. syncPlaylist submits one batch, tells
 * onQueueChanged whether work is still pending, and turns a refusal into a message for the user.
 * addPlaylistWithFallback replays the queue against the api, passes created playlists to persist,
 * and shows a snackbar when a creation is lost.
 */
package app.renlevo.desktop.data

import app.renlevo.android.api.BatchSender
import app.renlevo.android.api.ErrorMessageFormatter
import app.renlevo.android.api.PendingPlaylistAdd
import app.renlevo.android.api.PlaylistAddQueue
import app.renlevo.android.api.SendState
import app.renlevo.android.api.SubsonicApi

/**
 * Pushes [trackIds] to the playlist through the shared queue. Returns a
 * user-facing refusal message, or null when the batch is sent or queued
 * for retry.
 */
suspend fun syncPlaylist(
    playlistAddQueue: PlaylistAddQueue,
    api: SubsonicApi,
    playlistId: String,
    trackIds: List<String>,
    onQueueChanged: suspend (hasPending: Boolean) -> Unit,
): String? {
    // The lambda is the send attempt that the queue runs, or holds for a later retry.
    return when (val result = playlistAddQueue.submitAdd(playlistId, trackIds) { api.addTracksToPlaylist(playlistId, trackIds) }) {
        SendState.Sent -> {
            // A sent batch leaves nothing pending, so hasPending is false.
            onQueueChanged(false)
            null
        }
        SendState.Queued -> {
            // A queued batch is still pending, so callers are told true.
            onQueueChanged(true)
            null
        }
        is SendState.Refused -> ErrorMessageFormatter.describeForUser(result.error)
    }
}

suspend fun addPlaylistWithFallback(
    playlistAddQueue: PlaylistAddQueue,
    api: SubsonicApi,
    persist: suspend (String, String) -> Unit,
    showSnack: (String) -> Unit,
): BatchSender.BatchResult<PendingPlaylistAdd>? {


    // The result of syncWith is returned as is, including null.
    return playlistAddQueue.syncWith(



        api = api,


        onCreateLost = { showSaveFailure(showSnack) },


        onPlaylistCreated = persist,


    )


}


/**
 * The message is fixed and carries no details about which playlist was lost.
 */
private fun showSaveFailure(showSnack: (String) -> Unit) {


    showSnack(


        "A new playlist could not be saved and some of its changes were discarded.",


    )


}
