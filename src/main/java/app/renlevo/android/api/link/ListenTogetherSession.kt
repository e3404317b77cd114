package app.renlevo.android.api.link

import app.renlevo.android.api.link.PairingClient.HandshakeResult
import app.renlevo.android.model.connect.ChangeKind
import app.renlevo.android.model.connect.ControllerCrypto
import app.renlevo.android.model.connect.ConnectState
import app.renlevo.android.model.connect.ConnectStateDiffer
import app.renlevo.android.model.connect.ErrorCode
import app.renlevo.android.model.connect.RefusalCode
import app.renlevo.android.model.connect.ListenTogetherCode
import app.renlevo.android.model.connect.ListenTogetherInvite
import app.renlevo.android.model.connect.ConnectMessage
import app.renlevo.android.model.connect.PlaybackAction
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Host side of a Listen Together session: admits guests, applies their
 * queue inserts and publishes the host's state to every connected guest.
 * `onEmpty` fires once the session is closed.
 */
class ListenTogetherSession(
    private val client: RequestHandler,
    private val source: Identity,
    private val sessionId: String,
    val localUser: ListenTogetherCode = ListenTogetherCode.generate(),
    private val tagsProvider: () -> List<String>,
    private val maxGuests: Int = 8,
    private val pollIntervalMillis: Long = 500L,
    private val retryPolicy: ConnectTiming = ConnectTiming.defaultTiming(),
    private val timeSource: () -> Long = { System.currentTimeMillis() },
) {

    // The serial dispatcher keeps all mutable session state on one thread. SupervisorJob keeps one
    // failed child, such as a publish, from cancelling the poll or the other guests' work.
    private val scope = CoroutineScope(SupervisorJob() + SerialDispatcher.dispatcher)

    /** Channels keyed by guest id; touched only on the session dispatcher. */
    private val guestChannels = mutableMapOf<String, LinkSession>()

    /** Ids of dropped guests, refused on any later join. */
    private val removedIds: MutableSet<String> = ConcurrentHashMap.newKeySet()

    private val closed = AtomicBoolean(false)

    /** What the guests last got, the baseline the change differ describes the next publish against. */
    private var lastState: ConnectState? = null
    private var lastSyncTime: Long = 0L

    /** Bumped on every applied guest insert; while it differs from [publishedRevision] a publish sends the full state. */
    private var revision = 0
    private var publishedRevision = 0

    private var pollJob: Job? = null

    private val _guests = MutableStateFlow<List<Guest>>(emptyList())
    val guests: StateFlow<List<Guest>> = _guests.asStateFlow()

    /** Song id to the name of the guest who added it. */
    private val _guestNames = MutableStateFlow<Map<String, String>>(emptyMap())
    val guestNames: StateFlow<Map<String, String>> = _guestNames.asStateFlow()

    /** Fired after a guest's queue insert was applied. */
    @Volatile var onQueueApplied: (() -> Unit)? = null

    @Volatile var onEmpty: (() -> Unit)? = null

    /** Fired with the guest that joined (added) or left (left). */
    @Volatile var onGuestChanged: ((added: Guest?, left: Guest?) -> Unit)? = null

    val isClosed: Boolean get() = closed.get()

    /** Invite for guests to join this session. */
    fun buildInvite(): ListenTogetherInvite = ListenTogetherInvite(localUser, source.deviceId)

    /** Idempotent. Stops the poll, closes every channel, fires `onEmpty`. */
    fun close() {
        // Only the first caller gets past this. Teardown then runs on the session dispatcher,
        // after any work already queued there.
        if (!closed.compareAndSet(false, true)) return
        scope.launch {
            pollJob?.cancel()
            pollJob = null
            // The channels are iterated from a copy. Each onClose is cleared first, so closing a
            // link neither edits the map mid-loop nor reports the guest as left.
            guestChannels.values.toList().forEach { link ->
                link.onClose = null
                link.close("ended")
            }
            guestChannels.clear()
            _guests.value = emptyList()
            // The callback is read and cleared before it is invoked, so onEmpty fires at most
            // once.
            val done = onEmpty
            onEmpty = null
            done?.invoke()
        }
    }

    /**
     * The join check handed to PairingClient.runHandshake. Refuses when
     * the session is closed or the code doesn't match, when signed out,
     * for a dropped guest, when no server is shared and when the session
     * is full.
     */
    suspend fun checkJoinRequest(
        code: String,
        guest: PairingClient.GuestInfo,
    ): PairingClient.HandshakeResult = withContext(SerialDispatcher.dispatcher) {
        if (closed.get() || !ControllerCrypto.equalsIgnoreCase(code, localUser.tag)) {
            return@withContext HandshakeResult.Refuse(RefusalCode.NO_SESSION)
        }

        val tags = tagsProvider()
        if (tags.isEmpty()) return@withContext HandshakeResult.Refuse(RefusalCode.NOT_SIGNED_IN)
        if (guest.deviceId in removedIds) return@withContext HandshakeResult.Refuse(RefusalCode.REMOVED)
        if (tags.none { it in guest.servers }) return@withContext HandshakeResult.Refuse(RefusalCode.WRONG_SERVER)

        // The guest's own id is left out of the count, so a device rejoining to replace its
        // channel is never refused as full. With maxGuests 8 and eight channels that include this
        // device, occupied is 7 and the join passes.
        val occupied = guestChannels.keys.count { it != guest.deviceId }
        if (occupied >= maxGuests) return@withContext HandshakeResult.Refuse(RefusalCode.SESSION_FULL)

        HandshakeResult.ProofResult(localUser.key)
    }

    /**
     * Runs the handshake over an accepted connection, checks the join
     * again and registers the guest.
     *
     * @return the failure outcome, null once the guest is registered.
     */
    suspend fun admitGuest(conn: Connection): Outcome? {
        val (outcome, guest) = PairingClient.runHandshake(
            conn, source, sessionId, { tag, g -> checkJoinRequest(tag, g) }, timeSource,
        )
        val accepted = when (outcome) {
            is Outcome.Accepted -> outcome
            is Outcome.Refused -> {
                LinkLogger.info("refused a Listen Together guest: ${outcome.refusal.code}")
                return outcome
            }
            Outcome.Unreachable -> {
                LinkLogger.info("a Listen Together guest went away mid-handshake")
                return outcome
            }
        }
        // An accepted outcome without guest info is treated as unreachable.
        guest ?: return Outcome.Unreachable

        // Check again now that the handshake has finished. The check and the registration run
        // together on the session dispatcher, like every other change to the guest channels.
        val recheck = withContext(SerialDispatcher.dispatcher) {
            val result = checkJoinRequest(localUser.tag, guest)
            if (result !is HandshakeResult.Refuse) {
                registerGuest(
                    LinkSession(accepted.payload, conn, accepted.status, timing = retryPolicy),
                    guest,
                )
            }
            result
        }
        if (recheck is HandshakeResult.Refuse) {
            conn.close()
            return Outcome.Refused(recheck.refusal)
        }
        return null
    }

    /** Registers an adopted guest and pushes the snapshot. Runs on the session scope. */
    private suspend fun registerGuest(link: LinkSession, guest: PairingClient.GuestInfo) {
        val join = Guest(guest.deviceId, guest.name, guest.deviceName, guest.kind)

        // This publishes before the new link is in the map. Existing guests get pending changes
        // against the old baseline, and the newcomer gets only the full state sent below.
        publishState("adopt")
        if (closed.get() || guest.deviceId in removedIds) {
            link.close("ended")
            return
        }

        guestChannels.remove(join.id)?.let { old ->
            old.onClose = null
            old.close("replaced")
        }
        guestChannels[join.id] = link
        _guests.value = _guests.value.filter { it.id != join.id } + join
        link.onFrame = { message -> handleGuestCommand(message, link, join) }
        link.onClose = { _ ->
            if (guestChannels[join.id] === link) {
                guestChannels.remove(join.id)
                _guests.value = _guests.value.filter { it.id != join.id }
                LinkLogger.info("Listen Together: ${join.name} left")
                onGuestChanged?.invoke(null, join)
            }
        }
        link.start()

        val fresh = fetchState()
        link.send(ConnectMessage.State(fresh))
        lastState = fresh
        lastSyncTime = timeSource()
        // The full state just sent becomes the baseline, and pending insert revisions count as
        // published.
        publishedRevision = revision

        LinkLogger.info("Listen Together: ${join.name} joined on ${join.deviceName}")
        onGuestChanged?.invoke(join, null)

        startPolling()
    }

    /** Fresh snapshot of what the guest sees, queue additionally stamped host-locally with every guest-added id's adder. */
    suspend fun fetchState(): ConnectState {
        val status = client.fetchStatus()
        val names = _guestNames.value
        // A status without a queue is returned unstamped.
        val queue = status.queue ?: return status
        // Entries no guest added get addedBy null.
        return status.copy(queue = queue.map { entry -> entry.copy(addedBy = names[entry.id]) })
    }

    private suspend fun publishState(reason: String) {
        // With no guests nothing is fetched, and the baseline stays as it was.
        if (guestChannels.isEmpty()) return
        val now = timeSource()
        val fresh = fetchState()
        val kind = ConnectStateDiffer.diff(lastState, lastSyncTime, fresh, now)
            .let { if (revision != publishedRevision) ChangeKind.FULL else it }
        if (kind == ChangeKind.NONE) return

        // Links are sent to from a copy, since a send may close a link and remove its entry.
        guestChannels.values.toList().forEach { link ->
            link.send(
                if (kind == ChangeKind.FULL) ConnectMessage.State(fresh) else ConnectMessage.Delta(fresh),
            )
        }
        LinkLogger.info(
            "Listen Together: published ${if (kind == ChangeKind.FULL) "state" else "delta"} " +
                "to ${guestChannels.size} guest(s), by $reason",
        )
        lastState = fresh
        lastSyncTime = now
        publishedRevision = revision
    }

    /** Removes one guest and refuses its id on any later join. */
    fun dropGuest(guestId: String) {
        // The id is added to the concurrent set before the coroutine runs, so a join check racing
        // this call is already refused.
        removedIds += guestId
        scope.launch {
            val removed = _guests.value.firstOrNull { it.id == guestId }
            _guests.value = _guests.value.filter { it.id != guestId }
            guestChannels.remove(guestId)?.let { link ->
                link.onClose = null
                link.close("removed")
            }
            if (removed != null) onGuestChanged?.invoke(null, removed)
        }
    }

    /** Starts one coroutine that republishes on a fixed interval until the session closes. */
    private fun startPolling() {
        // There is only one poll loop per session; later joins reuse it.
        if (pollJob != null) return
        pollJob = scope.launch {
            while (isActive) {
                delay(pollIntervalMillis)
                // This stops publishing after close, even if the cancellation has not reached this
                // loop yet.
                if (closed.get()) return@launch
                publishState("poll")
            }
        }
    }

    private fun handleGuestCommand(message: ConnectMessage, link: LinkSession, guest: Guest) {
        when (message) {
            is ConnectMessage.Command -> {
                // ids is null for every action that is not a queue insert.
                val ids = (message.action as? PlaybackAction.QueueInsert)?.ids
                // Guests may only add to the queue; every other action is refused.
                if (ids == null) {
                    LinkLogger.info(
                        "Listen Together: command #${message.id} ${message.action.name} " +
                            "from guest ${guest.name} refused: forbidden",
                    )
                    link.send(ConnectMessage.Error(message.id, ErrorCode.FORBIDDEN))
                } else {
                    scope.launch {
                        val error = try {
                            client.sendRequest(message.action)
                        } catch (e: CancellationException) {
                            throw e
                        } catch (e: Exception) {
                            ErrorCode.FAILED
                        }
                        // Attribute the inserted songs to the guest before the ack goes out.
                        if (error == null) {
                            _guestNames.value = _guestNames.value + ids.associateWith { guest.name }
                            // Bumping the revision makes the next publish a full state, which
                            // carries the new addedBy names.
                            revision++
                        }
                        LinkLogger.info(
                            "Listen Together: queueInsert #${message.id} of ${ids.size} " +
                                "from ${guest.name}: ${if (error != null) "error ${error.code}" else "applied"}",
                        )
                        link.send(
                            if (error != null) ConnectMessage.Error(message.id, error)
                            else ConnectMessage.Ack(message.id),
                        )
                        // This runs even when the insert failed, so guests still converge on the
                        // host's actual state.
                        publishState("guest insert #${message.id}")
                        if (error == null) onQueueApplied?.invoke()
                    }
                }
            }
            is ConnectMessage.Mark -> link.send(ConnectMessage.Error(message.id, ErrorCode.FORBIDDEN))
            is ConnectMessage.Radio -> link.send(ConnectMessage.Error(message.id, ErrorCode.FORBIDDEN))
            ConnectMessage.Resync -> {
                // This sends the full state to this guest only and leaves the shared baseline
                // untouched.
                scope.launch { link.send(ConnectMessage.State(fetchState())) }
            }
            else -> Unit
        }
    }

    data class Guest(
        val id: String,
        val name: String,
        val deviceName: String,
        val kind: String,
    ) {
        /** The name the guest joined with, as the host page lists it. */
        val guestName: String get() = name
    }

    /** A guest's suggestions to the host it joined ([TogetherSession.guestQueue]), oldest first. */
    class GuestQueue(items: List<Item>) : List<GuestQueue.Item> by items {
        data class Item(val track: app.renlevo.android.model.Track, val status: ItemStatus)
    }

    /** A suggestion still to play on the host, played there, or one the host could not add. */
    enum class ItemStatus { Pending, Played, Refused }
}
