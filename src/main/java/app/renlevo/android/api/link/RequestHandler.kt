/*
 * Serves link requests: fetching status and sending playback actions must be implemented, while
 * item updates and station control return UNSUPPORTED unless overridden.
 */
package app.renlevo.android.api.link

import app.renlevo.android.model.connect.ConnectState
import app.renlevo.android.model.connect.ConnectStation
import app.renlevo.android.model.connect.ErrorCode
import app.renlevo.android.model.connect.ItemMark
import app.renlevo.android.model.connect.PlaybackAction

interface RequestHandler {
    suspend fun fetchStatus(): ConnectState

    suspend fun sendRequest(action: PlaybackAction): ErrorCode?

    suspend fun sendUpdate(item: ItemMark): ErrorCode? = ErrorCode.UNSUPPORTED

    suspend fun sendControl(station: ConnectStation): ErrorCode? = ErrorCode.UNSUPPORTED
}
