package app.renlevo.android.api.link

import app.renlevo.android.model.connect.BackoffSchedule
import app.renlevo.android.model.connect.RefusalCode
import app.renlevo.android.model.connect.ListenTogetherInvite
import app.renlevo.android.model.json.AutoAdvanceGate
import app.renlevo.android.api.link.ListenTogetherSession.GuestQueue
import app.renlevo.android.api.link.ListenTogetherSession.ItemStatus
import app.renlevo.android.model.Track
import app.renlevo.android.model.connect.ConnectState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

/**
 * The guest side of Listen Together. Joins a host from an invite code and keeps at most one
 * joined [Destination], whose link is bridged to the remote-session listener.
 */
class TogetherSession(
    private val session: ListenTogetherManager,
    private val hostLink: RemoteSession,
    private val scope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Default),
    private val joinReplyTimeoutMillis: Long = 8_000L,
    private val settings: ConnectTiming = ConnectTiming.defaultTiming(),
) {
    private val mutableHostState = MutableStateFlow<Destination?>(null)
    val hostState: StateFlow<Destination?> = mutableHostState.asStateFlow()

    private val mutableGuestQueue = MutableStateFlow<GuestQueue?>(null)
    /** This guest's suggestions to the joined host (null while not joined). */
    val guestQueue: StateFlow<GuestQueue?> = mutableGuestQueue.asStateFlow()
    private val mutableRefused = MutableStateFlow<List<Track>?>(null)
    /** The suggestions the joined host could not add, once there are any. */
    val refusedSuggestions: StateFlow<List<Track>?> = mutableRefused.asStateFlow()
    private var following: Job? = null

    /** Sends [tracks] to the joined host's queue, after its song ([next]) or at its end, kept as pending suggestions. */
    fun suggest(tracks: List<Track>, next: Boolean) {
        val host = hostState.value ?: return
        mutableGuestQueue.update { GuestQueue(it.orEmpty() + tracks.map { t -> GuestQueue.Item(t, ItemStatus.Pending) }) }
        val ids = tracks.map { it.id }
        if (next) host.enqueue(ids, 0, 0L) else host.replaceQueue(ids, false)
    }

    private fun restate(from: ItemStatus, to: ItemStatus, ids: Set<String>): List<Track> {
        val moved = mutableListOf<Track>()
        mutableGuestQueue.update { queue ->
            moved.clear()
            queue?.let { GuestQueue(it.map { item -> if (item.status == from && item.track.id in ids) item.copy(status = to).also { moved += item.track } else item }) }
        }
        return moved
    }

    // A pending suggestion has played once the host's song, or one before it, is that song.
    private fun followHost(state: ConnectState?) {
        val queue = state?.queue ?: return
        restate(ItemStatus.Pending, ItemStatus.Played, queue.take(state.index + 1).map { it.id }.toSet())
    }

    init {
        // A selection change on the remote session silently drops the guest link and stops hosting.
        hostLink.onSelectionChanged = {
            detach(silent = true)
            stop()
        }
    }

    /** The manager's hosted session (null while not hosting). */
    val sessionFlow: StateFlow<ListenTogetherSession?> get() = session.sessionState

    fun tryStart(): StartOutcome {
        val sessionState = sessionFlow.value
        // An open hosted session counts as started and posts no event.
        if (sessionState != null && !sessionState.isClosed) return StartOutcome.STARTED
        // Hosting is refused while another remote session is selected.
        if (hostLink.selectedKeyFlow.value != null) {
            postEvent(SessionEvent.STOP_OTHER_FIRST, "")
            return StartOutcome.CONTROLLING_ANOTHER
        }
        if (session.serverList.isEmpty()) {
            postEvent(SessionEvent.SIGN_IN_FIRST, "")
            return StartOutcome.NOT_SIGNED_IN
        }
        // Drop any previous guest link before hosting.
        detach(silent = true)
        val server = session.currentSession() ?: run {
            postEvent(SessionEvent.SIGN_IN_FIRST, "")
            return StartOutcome.NOT_SIGNED_IN
        }
        server.onGuestChanged = { added, removed ->
            val l = hostLink.listener
            if (l == null) Unit
            else if (added != null) l.onEvent(RemoteSession.SessionEvent.Together(SessionEvent.GUEST_JOINED, added.name))
            else if (removed != null) l.onEvent(RemoteSession.SessionEvent.Together(SessionEvent.GUEST_LEFT, removed.name))
        }
        session.start(AutoAdvanceGate.Trigger.PICKER_APPEARED)
        return StartOutcome.STARTED
    }

    fun stop() {
        session.stop()
    }

    /** The host this device joined, as Listen Together's settings rows read it. */
    val joinedSession: StateFlow<Destination?> get() = hostState

    /** The session this device hosts, as Listen Together's settings rows read it. */
    val hostedSession: StateFlow<ListenTogetherSession?> get() = sessionFlow

    /** Settings' Start Listen Together: starts hosting, as [tryStart]. */
    fun startHosting(): StartOutcome = tryStart()

    /** The host page's Start Listen Together, shown once the session has ended. */
    fun bindSession() {
        tryStart()
    }

    /** The host page's End Listen Together. */
    fun endSession() = stop()

    /** The host page's Remove: disconnects [guest] from the hosted session, which tells the others. */
    fun removeGuestWithDefensiveSync(guest: ListenTogetherSession.Guest) {
        sessionFlow.value?.dropGuest(guest.id)
    }

    fun sendMessage(message: String) {
        session.sendMessage(message)
    }

    fun refresh() {
        session.endActiveIfNoServers()
        // Drop the guest link silently once no server is signed in any more.
        if (mutableHostState.value != null && session.serverList.isEmpty()) {
            detach(silent = true)
        }
    }

    /**
     * Manual join. Parses [code], asks the matching active peers in turn and attaches to the
     * first one that accepts.
     */
    suspend fun joinSession(code: String): JoinResult {
        val invite = ListenTogetherInvite.parse(code) ?: return JoinResult.InvalidCode
        val servers = session.serverList
        if (servers.isEmpty()) return JoinResult.NotSignedIn
        session.start(AutoAdvanceGate.Trigger.PICKER_APPEARED)
        val name = session.displayName
        var joinedDestination: Destination? = null
        var apiRefused = false

        val join = JoinCoordinator.awaitAnswers(
            windowMs = joinReplyTimeoutMillis,
            peerIds = {
                session.peers.value
                    .filter { invite.hostId == null || it.id == invite.hostId }
                    .map { it.id }
            },
            sendRequest = deliver@{ peerId, cutoffMillis ->
                val peer = session.peers.value.firstOrNull { it.id == peerId }
                    ?: return@deliver JoinCoordinator.PeerAnswer.Unanswered
                val candidate = Destination.from(peer, invite, name, servers, this, settings, session)
                    ?: run {
                        apiRefused = true
                        return@deliver JoinCoordinator.PeerAnswer.Refused(RefusalCode.NOT_SIGNED_IN)
                    }
                // No automatic retries while this join attempt runs.
                candidate.link.setRetryDelays(emptyList())
                // coroutineScope returns only once start() has returned and the timer is
                // cancelled. Without the cancel on the next lines, the scope would wait out the
                // full cutoff.
                coroutineScope {
                    // Stops the link if it has not reached the joined state by the cutoff.
                    val retryCancel = launch {
                        // Clamped at zero, so a cutoff already passed fires at once instead of
                        // passing a negative delay.
                        delay(kotlin.math.max(0L, cutoffMillis - System.currentTimeMillis()))
                        // Connected is the joined state here. Any other state at the cutoff stops
                        // the link, which is meant to end the pending start.
                        if (candidate.link.linkState.value != RemoteLinkSession.LinkState.Connected) candidate.link.leave()
                    }
                    candidate.link.startLink()
                    retryCancel.cancel()
                }
                val linkState = candidate.link.linkState.value
                if (linkState == RemoteLinkSession.LinkState.Connected) {
                    // Default retries are restored only after a successful join. Refused and
                    // unanswered links keep the empty schedule.
                    candidate.link.setRetryDelays(BackoffSchedule.delays)
                    joinedDestination = candidate
                    JoinCoordinator.PeerAnswer.Joined
                } else if (linkState is RemoteLinkSession.LinkState.Refused) {
                    val refusal = linkState.refusal
                    // These two codes mean this peer is not the invited session, so other peers
                    // are still asked. Any other code is a real refusal.
                    if (refusal == RefusalCode.NO_SESSION || refusal == RefusalCode.VERSION_UNSUPPORTED)
                        JoinCoordinator.PeerAnswer.NotThisSession(refusal) else JoinCoordinator.PeerAnswer.Refused(refusal)
                } else {
                    // Any other state: give up on this peer.
                    candidate.link.leave()
                    JoinCoordinator.PeerAnswer.Unanswered
                }
            },
        )

        // A missing sign-in for any peer wins over every other outcome, even a join that later
        // succeeded with a different peer.
        if (apiRefused) {
            joinedDestination?.link?.leave()
            return JoinResult.NotSignedIn
        }
        return when (join) {
            is JoinCoordinator.JoinOutcome.Joined -> {
                // A Joined answer with no stored candidate is reported as no host found.
                val destination = joinedDestination ?: return JoinResult.NoHostFound
                // Hosting, the old guest link and any selected remote session are all ended before
                // the new destination is attached.
                stop()
                detach(silent = true)
                hostLink.disconnectIfSelected()
                attachSession(destination)
                JoinResult.Joined
            }
            is JoinCoordinator.JoinOutcome.Refused -> JoinResult.Refused(join.refusal)
            is JoinCoordinator.JoinOutcome.NotFound ->
                if (join.lastRefusal == RefusalCode.VERSION_UNSUPPORTED && invite.hostId != null)
                    JoinResult.Refused(RefusalCode.VERSION_UNSUPPORTED) else JoinResult.NoHostFound
        }
    }

    /** Runs [joinSession] on [scope] and hands its result to [callback]. */
    fun joinAsync(code: String, callback: (JoinResult) -> Unit) {
        // The callback runs on scope's dispatcher, Dispatchers.Default unless overridden.
        scope.launch { callback(joinSession(code)) }
    }

    private suspend fun attachSession(candidate: Destination) {
        val listener = hostLink.listener
        // Let the listener catch up and push local playback before the link goes live.
        listener?.prepareTakeover()
        val toldHost = listener?.localState()
        if (toldHost?.playing == true) listener?.pauseLocal()

        // Published before the callbacks are installed, so their equality checks see this
        // candidate.
        mutableHostState.value = candidate
        mutableGuestQueue.value = GuestQueue(emptyList())
        candidate.onInsertReply = { ids, error ->
            if (error != null) restate(ItemStatus.Pending, ItemStatus.Refused, ids.toSet()).takeIf { it.isNotEmpty() }?.let { refused -> mutableRefused.update { it.orEmpty() + refused } }
        }
        following = scope.launch { candidate.link.controllerState.collect(::followHost) }
        candidate.link.setOnStateChanged {
            // Guards against callbacks from a destination that has since been replaced or
            // detached.
            if (mutableHostState.value == candidate) hostLink.listener?.onConnected()
        }
        candidate.link.setOnGaveUp {
            // Tell the user why the host link ended, then drop it silently.
            if (mutableHostState.value == candidate) {
                // A null or unrecognised notice is reported as a lost connection.
                val event = when (candidate.link.lastNotice) {
                    "removed" -> SessionEvent.REMOVED_YOU
                    "ended" -> SessionEvent.ENDED
                    else -> SessionEvent.LOST
                }
                postEvent(event, candidate.name)
                detach(silent = true)
            }
        }
        listener?.attach(candidate)
        listener?.onConnected()
        LinkLogger.debug("Listen Together: joined ${candidate.name}")
    }

    fun detach(silent: Boolean = false) {
        // Does nothing when not joined, so LEFT is posted only when a link was actually dropped.
        val candidate = mutableHostState.value ?: return
        mutableHostState.value = null
        following?.cancel()
        candidate.onInsertReply = null
        mutableGuestQueue.value = null
        mutableRefused.value = null
        // Callbacks are cleared first, so nothing the link reports from here on reaches this
        // session.
        candidate.link.setOnStateChanged(null)
        candidate.link.setOnGaveUp(null)
        candidate.link.leave()
        hostLink.listener?.detach()
        if (!silent) postEvent(SessionEvent.LEFT, "")
    }

    /** Leaves the joined host (the guest view's Leave), saying so. */
    fun leave() = detach()

    fun postEvent(event: SessionEvent, name: String) {
        hostLink.listener?.onEvent(RemoteSession.SessionEvent.Together(event, name))
    }

    enum class StartOutcome { STARTED, NOT_SIGNED_IN, CONTROLLING_ANOTHER }
    sealed class JoinResult {
        data object Joined : JoinResult()
        data class Refused(val refusal: RefusalCode) : JoinResult()
        data object InvalidCode : JoinResult()
        data object NotSignedIn : JoinResult()
        data object NoHostFound : JoinResult()
    }
}

/** Listen Together's settings rows name the session by what it controls: hosting and joining. */
typealias ListenTogetherController = TogetherSession

/** The overlay's host page names the session it hosts from. */
typealias ListenTogetherHost = TogetherSession

/** The hosted session, as the host page reads it ([TogetherSession.sessionFlow]). */
val TogetherSession.session: StateFlow<ListenTogetherSession?> get() = sessionFlow

private val noPlayback = MutableStateFlow<ConnectState?>(null)
private val noRefusals = MutableStateFlow<List<Track>?>(null)

/** The joined host's playback, as the guest's view reads it. */
val ListenTogetherHost?.playback: StateFlow<ConnectState?> get() = this?.hostState?.value?.link?.controllerState ?: noPlayback

/** The joined host, while joined. */
val ListenTogetherHost?.pairedGuest: Destination? get() = this?.hostState?.value

/** The suggestions the joined host could not add ([TogetherSession.refusedSuggestions]). */
val ListenTogetherHost?.unavailableQueuedTrackWarning: StateFlow<List<Track>?> get() = this?.refusedSuggestions ?: noRefusals
