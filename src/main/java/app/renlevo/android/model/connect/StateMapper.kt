package app.renlevo.android.model.connect

import app.renlevo.android.model.RepeatMode
import app.renlevo.android.model.Track
import app.renlevo.android.model.json.SendToPayload
import kotlin.math.roundToInt

object StateMapper {
  sealed class PlayerStatus {
    data class Playing(val what: String) : PlayerStatus()
    data class Paused(val what: String) : PlayerStatus()
    data class OnRadio(val stationName: String?, val paused: Boolean) : PlayerStatus()
    data object NotPlaying : PlayerStatus()
    data object ReceivingOff : PlayerStatus()
    data class OpenOn(val name: String) : PlayerStatus()
    data object OtherAccount : PlayerStatus()
    data object Connecting : PlayerStatus()
  }

  enum class ConnectionState { IDLE, CONNECTING, CONNECTED, RECONNECTING, REFUSED, LOST }

  enum class ConnectAdvice { RECEIVING_OFF, UPDATE_BOTH, OTHER_ACCOUNT, SIGN_IN_AGAIN, BOTH_SIGNED_IN, COULD_NOT_REACH }
  enum class PlayFailure { RADIO, COULD_NOT_PLAY, COULD_NOT_SEND }

  /** Map the connection and the incoming TV state to the status shown on the phone. */
  fun mapStatus(paired: Boolean, state: ConnectionState, errorCode: RefusalCode?, targetName: String, incoming: ConnectState?): PlayerStatus {
    // Until pairing is done, the connection state and any TV state are ignored and the phone keeps
    // showing Connecting.
    if (!paired) return PlayerStatus.Connecting
    return when (state) {
      ConnectionState.CONNECTING, ConnectionState.RECONNECTING -> PlayerStatus.Connecting
      // Any refusal other than receiving being off is shown as another account, including a
      // refusal with no error code.
      ConnectionState.REFUSED -> if (errorCode == RefusalCode.RECEIVING_DISABLED) PlayerStatus.ReceivingOff else PlayerStatus.OtherAccount
      ConnectionState.LOST -> PlayerStatus.OpenOn(targetName)
      ConnectionState.IDLE, ConnectionState.CONNECTED -> {
        // A connection that has not yet delivered any TV state still reads as Connecting rather
        // than Not playing.
        incoming ?: return PlayerStatus.Connecting
        if (incoming.status == PlaybackState.IDLE) return PlayerStatus.NotPlaying
        // Radio is checked before the queue, so a station shows even when a queue is loaded. Its
        // name may be null.
        if (incoming.radio) return PlayerStatus.OnRadio(incoming.stationName, incoming.status == PlaybackState.PAUSED)
        // A null queue or an index outside it gives no current item, so the text comes out empty
        // instead of throwing.
        val cur = incoming.queue?.getOrNull(incoming.index)
        // A missing title or artist is left out. For example, title "Song" with no artist gives
        // "Song", not "Song · ".
        val what = listOfNotNull(cur?.title, cur?.artist).joinToString(" · ")
        if (incoming.status == PlaybackState.PAUSED) PlayerStatus.Paused(what) else PlayerStatus.Playing(what)
      }
    }
  }

  /** The plain-words reason for a connection that could not be made. */
  fun connectHint(state: ConnectionState, errorCode: RefusalCode?): ConnectAdvice =
    if (state != ConnectionState.REFUSED) ConnectAdvice.COULD_NOT_REACH
    else when (errorCode) {
      RefusalCode.RECEIVING_DISABLED -> ConnectAdvice.RECEIVING_OFF
      RefusalCode.VERSION_UNSUPPORTED -> ConnectAdvice.UPDATE_BOTH
      RefusalCode.WRONG_ACCOUNT -> ConnectAdvice.OTHER_ACCOUNT
      RefusalCode.BAD_PROOF, RefusalCode.BAD_TARGET -> ConnectAdvice.SIGN_IN_AGAIN
      RefusalCode.NOT_SIGNED_IN -> ConnectAdvice.BOTH_SIGNED_IN
      else -> ConnectAdvice.COULD_NOT_REACH
    }

  /** Failure → user-visible reason. A stale code on an accepted send stays silent (null). */
  fun playFailure(code: ErrorCode, accepted: Boolean): PlayFailure? = when (code) {
    // A stale code after the send was accepted produces no message. The same code on an unaccepted
    // send reports a failed send.
    ErrorCode.STALE -> if (accepted) null else PlayFailure.COULD_NOT_SEND
    ErrorCode.RADIO -> PlayFailure.RADIO
    ErrorCode.FAILED -> PlayFailure.COULD_NOT_PLAY
    else -> PlayFailure.COULD_NOT_SEND
  }

  data class Pick(val transfer: Boolean, val pauseLocalAfterAck: Boolean)

  /** Whether to transfer playback to the TV, and whether to pause the local engine afterwards. */
  fun pickFlags(paired: Boolean, localPlaying: Boolean, stationPlaying: Boolean, localPaused: Boolean,
                connected: Boolean): Pick {
    /**
     * A station playing blocks the transfer, and there must be local playback to hand over,
     * whether playing or paused.
     */
    val transferable = connected && !stationPlaying && (localPlaying || localPaused)
    /**
     * Only a playing engine is paused after the ack. A paused one transfers and stays as it is.
     * When unpaired, both flags are false.
     */
    return Pick(transfer = paired && transferable, pauseLocalAfterAck = paired && transferable && localPlaying)
  }

  /**
   * Having no TV state counts as idle.
   */
  fun isIdle(incoming: ConnectState?): Boolean = incoming == null || incoming.status == PlaybackState.IDLE

  sealed class HandoffAction {
    data class Transfer(val payload: SendToPayload) : HandoffAction()
    data class Jump(val index: Int) : HandoffAction()
    data object Nothing : HandoffAction()
  }

  /**
   * Decide how to hand the phone queue to the TV. An empty [library] does nothing; when [current] is the
   * same queue and [positionMs] is 0 it is a `Jump` to [entryIndex]; otherwise a `Transfer` of the built
   * payload, or nothing when no payload can be built.
   */
  fun handoffAction(
    current: List<String>?,
    library: List<String>,
    entryIndex: Int,
    positionMs: Long,
    shuffle: Boolean,
    repeat: RepeatMode,
    sentAtMs: Long,
  ): HandoffAction {
    // This check runs first, so an empty library never turns into a Jump, even when the current
    // queue is empty too.
    if (library.isEmpty()) return HandoffAction.Nothing
    // The lists are compared by content. Any nonzero position forces a full Transfer so that the
    // position is carried.
    if (current != null && current == library && positionMs == 0L) return HandoffAction.Jump(entryIndex)
    val payload = SendToPayload.create(library, entryIndex, positionMs, shuffle, repeat, true, sentAtMs)
    // If the payload cannot be built, nothing is sent.
    return payload?.let { HandoffAction.Transfer(it) } ?: HandoffAction.Nothing
  }

  /** Read the current queue as a Handoff payload, or null when nothing is loaded or radio is on. */
  fun queuePayload(incoming: ConnectState?, positionMs: Long, sentAtMs: Long): SendToPayload? {
    val q = incoming?.queue ?: return null
    // coerceIn below would throw on an empty queue, since its range would be 0..-1.
    if (q.isEmpty() || incoming.radio) return null
    val library = q.map { it.id }
    // An out-of-range index is clamped. For example, idx 7 with 5 items gives 4, and -1 gives 0.
    val idx = incoming.index.coerceIn(0, q.size - 1)
    // A negative position is sent as 0.
    return SendToPayload(library, idx, positionMs.coerceAtLeast(0L), incoming.shuffle, incoming.repeatMode,
      playing = incoming.status == PlaybackState.PLAYING, sentAtMs = sentAtMs)
  }

  /** Snapshot of the TV state the phone mirrors. */
  data class Mirror(
    val tracks: List<Track>, val index: Int, val positionMs: Long, val durationMs: Long,
    val playing: Boolean, val shuffle: Boolean, val repeatMode: RepeatMode, val volume: Int,
    val radio: Boolean, val queueRev: Int,
  )

  /**
   * Turn an incoming [ConnectState] into the phone's display snapshot, with the live position
   * estimated from [nowMs] and [clientNowMs].
   */
  fun snapshotOf(incoming: ConnectState, library: List<Track>, nowMs: Long, clientNowMs: Long): Mirror =
    Mirror(
      tracks = library,
      index = if (library.isEmpty()) -1 else incoming.index.coerceIn(0, library.size - 1),
      positionMs = PositionCalculator.estimatePosition(incoming, nowMs, clientNowMs),
      durationMs = incoming.durationMs,
      playing = incoming.status == PlaybackState.PLAYING,
      shuffle = incoming.shuffle,
      repeatMode = incoming.repeatMode,
      volume = incoming.volume,
      radio = incoming.radio,
      queueRev = incoming.queueRev,
    )

  /** Drop the items whose key is in [removedKeys]. */
  fun <T> withoutKeys(items: List<T>, removedKeys: Set<String>, keyOf: (T) -> String): List<T> =
    items.filterNot { removedKeys.contains(keyOf(it)) }

  /** True when both counts are zero. */
  fun bothZero(songs: Int, albums: Int): Boolean = songs == 0 && albums == 0

  /** Normalise a player volume fraction (0..1) to a 0..100 percent. */
  fun volumePercent(fraction: Float): Int = (fraction.coerceIn(0f, 1f) * 100).roundToInt()

  /** True while a station is set and the TV is connected or reconnecting. */
  fun hasStationConnected(stationName: String?, connection: ConnectionState?): Boolean =
    stationName != null &&
      (connection == ConnectionState.CONNECTED || connection == ConnectionState.RECONNECTING)

  /** Map the TV's queue items to display [Track]s. */
  fun toTracks(items: List<ConnectQueueItem>?): List<Track> =
    (items ?: emptyList()).map { it.toTrack() }

  /**
   * Map one queue item to a display [Track]. Only the item's own fields are carried — the rest keep
   * their defaults. `durationMs` → seconds, rounding to nearest.
   */
  fun ConnectQueueItem.toTrack(): Track = Track(
    id = id,
    title = title,
    artist = artist,
    album = album,
    coverArtId = coverArtId,
    artistId = artistId,
    albumId = albumId,
    duration = durationMs?.let { ((it + 500) / 1000).toInt() },
  )

  /** Absolute queue indices after the current track. */
  fun upcomingIndices(idx: Int, queueSize: Int): List<Int> =
    if (idx + 1 >= queueSize) emptyList() else (idx + 1 until queueSize).toList()

  /** The peers to list, less those this device already controls ([connectedIds]). */
  fun <T> visiblePeers(peers: List<T>, connectedIds: Set<String>, id: (T) -> String): List<T> = peers.filter { id(it) !in connectedIds }

  /** True when no peer is listed and none is controlled. */
  fun nothingFound(shown: Int, connected: Int): Boolean = shown == 0 && connected == 0
}
