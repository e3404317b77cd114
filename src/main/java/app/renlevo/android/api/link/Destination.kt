package app.renlevo.android.api.link

import app.renlevo.android.api.peer.SendToPeer
import app.renlevo.android.model.RepeatMode
import app.renlevo.android.model.connect.ErrorCode
import app.renlevo.android.model.connect.ListenTogetherInvite
import app.renlevo.android.model.connect.PlaybackAction
import app.renlevo.android.model.connect.PlaybackState
import app.renlevo.android.model.connect.StateMapper
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * A Listen Together host that this device joined as a guest: the [link] that carries the host's
 * state, and the controls that send this guest's requests to the host (which applies only queue
 * inserts and refuses the rest).
 */
class Destination(val name: String, val link: RemoteLinkSession, address: String = "") : PlayerControls {
    /** The host's name as it announced itself, which Listen Together's settings rows show. */
    val hostInfo: StateFlow<HostInfo?> = MutableStateFlow(HostInfo(name))

    /** Where the host was reached (host and port), shown where it has no name. */
    val client = HostClient(MutableStateFlow(address))

    data class HostInfo(val hostName: String?)

    class HostClient(val hostAddress: StateFlow<String>)

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    private fun send(action: PlaybackAction) {
        scope.launch { link.sendCommand(action) }
    }

    override fun play() = send(PlaybackAction.Play)
    override fun pause() = send(PlaybackAction.Pause)
    override fun seekTo(positionMs: Long) = send(PlaybackAction.Seek(positionMs.coerceIn(0L, 86_400_000L)))
    override fun skipNext() = send(PlaybackAction.Next)
    override fun skipPrevious() = send(PlaybackAction.Previous)
    override fun stop() = send(PlaybackAction.Stop)
    override fun release() = link.leave()
    /** Told the ids of each queue insert and the host's answer (null once applied). */
    var onInsertReply: ((List<String>, ErrorCode?) -> Unit)? = null

    private fun insert(action: PlaybackAction.QueueInsert) {
        scope.launch { link.sendCommand(action).let { onInsertReply?.invoke(action.ids, it) } }
    }

    override fun enqueue(items: List<String>, index: Int, delayMs: Long) {
        if (items.isNotEmpty()) insert(PlaybackAction.QueueInsert(items.take(200), next = true))
    }
    override fun replaceQueue(items: List<String>, shuffle: Boolean) {
        if (items.isNotEmpty()) insert(PlaybackAction.QueueInsert(items.take(200), next = false))
    }
    override fun removeItems(indices: List<Int>) = send(PlaybackAction.QueueRemove(indices))
    override fun moveItems(indices: List<Int>, to: Int) = send(PlaybackAction.QueueMove(indices, to))
    override fun setShuffle(shuffle: Boolean) = send(PlaybackAction.Shuffle(shuffle))
    override fun setRepeatMode(mode: RepeatMode) = send(PlaybackAction.SetRepeat(mode))
    override fun setVolume(volume: Float) = send(PlaybackAction.Volume(StateMapper.volumePercent(volume)))

    override fun mirror(timestamp: Long): StateMapper.Mirror? {
        val state = link.controllerState.value ?: return null
        return StateMapper.snapshotOf(state, StateMapper.toTracks(state.queue), link.lastUpdateTime, timestamp)
    }

    override fun isPlaying(): Boolean = link.controllerState.value?.status == PlaybackState.PLAYING

    companion object {
        /**
         * The guest link to [peer] for [invite], joining as [guestName] with the hashed [servers];
         * null when signed out.
         */
        fun from(
            peer: SendToPeer,
            invite: ListenTogetherInvite,
            guestName: String,
            servers: List<String>,
            together: TogetherSession,
            timing: ConnectTiming,
            manager: ListenTogetherManager,
        ): Destination? {
            if (servers.isEmpty()) return null
            val identity = manager.identity
            val link = RemoteLinkSession(
                clientName = peer.id,
                initialStatus = peer.name,
                token = invite.code.tag,
                linkConfig = identity,
                userProvider = { null },
                timing = timing,
                handshakeRunner = { conn ->
                    when (val outcome = PairingClient.pair(conn, identity, guestName, invite.code, servers)) {
                        is PairingClient.PairingOutcome.Accepted ->
                            Outcome.Accepted(outcome.payload, Meta(outcome.host.deviceId, outcome.host.name, outcome.host.kind))
                        is PairingClient.PairingOutcome.Refused -> Outcome.Refused(outcome.refusal)
                        PairingClient.PairingOutcome.Unreachable -> Outcome.Unreachable
                    }
                },
                controllerFactory = { SocketConnection(peer.host, peer.port) },
            )
            return Destination(peer.name, link, "${peer.host}:${peer.port}")
        }
    }
}
