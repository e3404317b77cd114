package app.renlevo.android.api.link

import app.renlevo.android.api.peer.SendToPeer
import app.renlevo.android.model.NowPlayingEntry
import app.renlevo.android.model.RadioStation
import app.renlevo.android.model.RepeatMode
import app.renlevo.android.model.Track
import app.renlevo.android.model.connect.ConnectStation
import app.renlevo.android.model.connect.ContinueCardNotifier
import app.renlevo.android.model.connect.ErrorCode
import app.renlevo.android.model.connect.ItemMark
import app.renlevo.android.model.connect.MarkCache
import app.renlevo.android.model.connect.PeerResolver
import app.renlevo.android.model.connect.PlaybackAction
import app.renlevo.android.model.connect.StateMapper
import app.renlevo.android.model.connect.StationResolver
import app.renlevo.android.model.connect.VersionedSlot
import app.renlevo.android.model.json.SendToPayload
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.transformLatest

/**
 * Owns the picker's current takeover state. Each device row has at most one
 * [RemoteLinkSession]; selecting a row closes any previously selected remote
 * and prepares the local device for takeover.
 */
class RemoteSession(
    private val instanceId: String,
    val peers: StateFlow<List<SendToPeer>>,
    private val remoteFactory: (SendToPeer) -> RemoteLinkSession?,
    private val scope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Default),
    private val volumeIntervalMs: Long = 150L,
    private val clock: () -> Long = { System.currentTimeMillis() },
) : PlayerControls {

    companion object {
        /** Maps a remote's link state onto the picker's connection state. */
        fun toDeviceState(state: RemoteLinkSession.LinkState): StateMapper.ConnectionState = when (state) {
            RemoteLinkSession.LinkState.Idle -> StateMapper.ConnectionState.IDLE
            RemoteLinkSession.LinkState.Connecting -> StateMapper.ConnectionState.CONNECTING
            RemoteLinkSession.LinkState.Connected -> StateMapper.ConnectionState.CONNECTED
            RemoteLinkSession.LinkState.Reconnecting -> StateMapper.ConnectionState.RECONNECTING
            is RemoteLinkSession.LinkState.Refused -> StateMapper.ConnectionState.REFUSED
            RemoteLinkSession.LinkState.Lost -> StateMapper.ConnectionState.LOST
        }
    }

    /** Host-side callbacks into the local player + app-level helpers. */
    interface SessionListener {
        /** Hands the host the controls for the selected remote. */
        fun attach(controls: PlayerControls)
        /** The controlling state ended. */
        fun detach()
        /** Controlling began, or the selected remote's state changed. */
        fun onConnected()
        /** Prepares the local player before a takeover. */
        suspend fun prepareTakeover()
        /** Pause the local player. */
        suspend fun pauseLocal()
        /** Snapshot of local playback, read AFTER the local is prepared. */
        suspend fun localState(): Local
        /** Start [station] on this device. */
        suspend fun playStation(station: RadioStation) {}
        /** Stations matching a station id from the remote's state, or null when the lookup failed. */
        suspend fun findStations(query: String): List<RadioStation>? = null
        /** Hands [payload] to the local player; true when it took over. */
        suspend fun sendTransfer(payload: SendToPayload): Boolean
        /**
         * Receives every SessionEvent raised by this session.
         */
        fun onEvent(event: SessionEvent)
        /** A rate/star change arrived from the remote. */
        fun onMark(mark: ItemMark) {}
        /** The active radio station changed. */
        fun onStationChanged(station: RadioStation?) {}
    }

    // Guards holdCount, the queue cache, preferences, station fields, the sync slots and
    // volumeJobs.
    private val lock = Any()
    @Volatile var listener: SessionListener? = null
        private set

    fun attach(listener: SessionListener) { this.listener = listener }

    /** Hold depth; > 0 keeps every peer's remote linked. */
    private var holdCount = 0

    /** Per-remote conflated volume sender. */
    private val volumeJobs = HashMap<String, ConflatedSender>()

    /** One-entry mirror cache keyed by the queue revision. */
    private var cachedQueue: Pair<Int, List<Track>>? = null

    /** Per-player Continue-card loggers. */
    private val cardNotifiers = ConcurrentHashMap<String, ContinueCardNotifier>()

    private val preferences = MarkCache()

    /**
     * Sends [mark] to the selected remote when it is linked, the mark is valid, its item is
     * in the remote's queue and [store] accepts it.
     */
    private fun applyMark(
        mark: ItemMark,
        store: (MarkCache) -> Boolean,
    ) {
        val remote = currentRemote ?: return
        if (remote.isConnected() && mark.isValid) {
            val current = remote.controllerState.value
            // With no controller state or queue, the mark counts as not in the queue and nothing
            // is sent.
            val inQueue = current?.queue?.any { it.id == mark.itemId } ?: false
            if (!inQueue) return
            val itemId = mark.itemId
            synchronized(lock) {
                // A rejected store records no sequence and sends nothing.
                if (!store(preferences)) return
                preferences.incrementCount(itemId)
            }
            scope.launch {
                remote.sendMark(mark)
                synchronized(lock) { preferences.decrementCount(itemId) }
            }
        }
    }

    /** Cache-only star write. */
    fun cacheStar(starred: Boolean, itemId: String) =
        synchronized(lock) { preferences.cacheStar(starred, itemId) }

    /** Cached star value. */
    fun cachedStar(itemId: String): Boolean? = synchronized(lock) { preferences.getCachedStar(itemId) }

    /** Clears all locally cached stars. */
    fun clearStarCache() = synchronized(lock) { preferences.clearStarCache() }

    /** Station we started on the selected remote. */
    private var activeStation: RadioStation? = null

    /** Set once the remote reports radio; the next non-radio state then clears [activeStation]. */
    private var awaitingStation = false

    /** Local shuffle echo-wins synchronization. */
    private val shuffleSync = VersionedSlot<Boolean>()

    /** Local repeat echo-wins synchronization. */
    private val repeatSync = VersionedSlot<RepeatMode>()

    // --- Observable state ---

    private val remoteStates = MutableStateFlow<Map<String, RemoteLinkSession>>(emptyMap())
    val remoteStatesFlow: StateFlow<Map<String, RemoteLinkSession>> = remoteStates.asStateFlow()

    /** Selected device id. Null when not controlling. */
    private val selectedKey = MutableStateFlow<String?>(null)
    val selectedKeyFlow: StateFlow<String?> = selectedKey.asStateFlow()

    /** Device id being acquired or released. */
    private val busy = MutableStateFlow<String?>(null)
    val busyFlow: StateFlow<String?> = busy.asStateFlow()

    /** Called before a new device is picked. */
    @Volatile var onSelectionChanged: (() -> Unit)? = null

    /** Event stream from the selection state. */
    val events: Flow<Any> = combine(peers, remoteStates, selectedKey, busy) { devices, remotes, selected, acquiring ->
        listOf(devices, remotes, selected, acquiring)
    }.transformLatest { snapshot -> emit(snapshot) }

    init {
        scope.launch {
            // Each emission while held relaunches startLink for every listed peer, including ones
            // already created.
            peers.collect { devices ->
                val active = synchronized(lock) { holdCount }
                if (active > 0) {
                    for (device in devices) {
                        val remote = getOrCreateRemote(device) ?: continue
                        scope.launch { remote.startLink() }
                    }
                }
            }
        }
    }

    // --- Read accessors ---

    /** The remote for the currently selected device, if any. */
    val currentRemote: RemoteLinkSession?
        get() = selectedKey.value?.let { remoteStates.value[it] }

    /** Summary of each discovered device. */
    internal val deviceSummaries: List<PeerResolver.Peer>
        get() = peers.value.map { device ->
            val remote = remoteStates.value[device.id]
            PeerResolver.Peer(
                id = device.id,
                kind = device.kind,
                currentTrackId = remote?.currentTrack()?.id,
                onRadio = remote?.controllerState?.value?.radio ?: false,
            )
        }

    /** True when at least one peer is known. */
    fun hasPeers(): Boolean = peers.value.isNotEmpty()

    // --- Hold ---

    /**
     * Raises or lowers the hold. While held, every peer's remote is linked;
     * once released, all unselected remotes are left.
     */
    fun updateHold(isControlling: Boolean) {
        // The count is clamped at zero. For example, a release at 0 stays 0 and the next hold
        // gives 1, so unmatched releases can't swallow a later hold.
        val active = synchronized(lock) {
            val delta = if (isControlling) +1 else -1
            holdCount = (holdCount + delta).coerceAtLeast(0)
            holdCount
        }
        if (active > 0) {
            for (device in peers.value) {
                val remote = getOrCreateRemote(device) ?: continue
                scope.launch { remote.startLink() }
            }
        } else {
            // The selected remote survives a released hold, so control isn't dropped.
            val selected = selectedKey.value
            for ((key, remote) in remoteStates.value) {
                if (key != selected) remote.leave()
            }
        }
    }

    // Lookup and insert happen under the lock, so concurrent callers for one id get the same
    // remote. A null from the factory stores nothing, and the next call tries again.
    fun getOrCreateRemote(device: SendToPeer): RemoteLinkSession? = synchronized(lock) {
        val existing = remoteStates.value[device.id]
        if (existing != null) return@synchronized existing
        val created = remoteFactory(device) ?: return@synchronized null
        // A new map is assigned so the StateFlow emits the added entry.
        remoteStates.value = remoteStates.value + (device.id to created)
        created
    }

    // --- Status mapping ---

    /** Map the current link state for [device] into a [StateMapper.PlayerStatus]. */
    fun buildStatus(device: SendToPeer): StateMapper.PlayerStatus {
        // Without a remote, the status is IDLE and uses the device's own name.
        val remote = remoteStates.value[device.id]
        return StateMapper.mapStatus(
            paired = remote != null,
            state = remote?.let { toDeviceState(it.linkState.value) }
                ?: StateMapper.ConnectionState.IDLE,
            errorCode = (remote?.linkState?.value as? RemoteLinkSession.LinkState.Refused)?.refusal,
            targetName = remote?.statusText?.value ?: device.name,
            incoming = remote?.controllerState?.value,
        )
    }

    /** Resolve a now-playing entry to its current peer for Continue cards. */
    fun findPeerForDevice(entry: NowPlayingEntry): SendToPeer? {
        val name = PeerResolver.matchPeerName(entry, deviceSummaries) ?: return null
        // The matched value is compared against peer ids.
        return peers.value.firstOrNull { it.id == name }
    }

    /** Visibility for the row, plus log the Continue-card outcome once per transition. */
    fun requestControl(entry: NowPlayingEntry?, userControlling: Boolean): PeerResolver.Visibility {
        val controlling = isPlaying()
        val hasPeer = entry?.let { findPeerForDevice(it) } != null
        val visibility = PeerResolver.visibilityFor(userControlling, controlling, hasPeer)
        if (entry != null) {
            val why = if (controlling) "this device already controls a target"
                      else PeerResolver.describeMatch(entry, deviceSummaries)
            val playerName = entry.playerName ?: "unnamed"
            // One notifier per player name keeps transition logging per player. Entries without a
            // name share "unnamed".
            val notifier = cardNotifiers.getOrPut(playerName) {
                ContinueCardNotifier { message -> LinkLogger.info("$playerName: $message", "card") }
            }
            notifier.update(visibility, userControlling, why)
        }
        return visibility
    }

    // --- Actions ---

    /** Pick [device]. */
    fun selectPeer(device: SendToPeer, withHandoff: Boolean = true, done: (Boolean) -> Unit = {}) {
        // done is true when selection ends on this device, including when it was already selected.
        scope.launch { switchPeer(device, withHandoff); done(selectedKey.value == device.id) }
    }

    /** Hands playback back to this device. */
    fun restoreSelection() {
        scope.launch { reclaimRemote() }
    }

    /** Drops the selected remote, if any. */
    fun disconnectIfSelected() {
        // The remote is left only when no hold is raised.
        if (selectedKey.value != null) disconnect(releaseRemote = true)
    }

    // --- Internal ---

    private fun connectRemote(remote: RemoteLinkSession) {
        // Without a listener nothing is installed and selectedKey is unchanged.
        val listener = listener ?: return
        synchronized(lock) {
            // Per-session caches are reset before selectedKey points at the new remote. Otherwise
            // its first callbacks could see the previous remote's queue, marks, station or pending
            // toggles.
            cachedQueue = null
            preferences.clear()
            activeStation = null
            // A remote already on radio when selected starts in the awaiting state, so its first
            // non-radio report clears any station.
            awaitingStation = remote.controllerState.value?.radio ?: false
            shuffleSync.clear()
            repeatSync.clear()
        }
        // onRemoteStateChanged and onLinkLost compare against this value to ignore callbacks from
        // a remote that is no longer selected.
        selectedKey.value = remote.clientName
        remote.setOnStateChanged { onRemoteStateChanged(remote) }
        remote.setOnGaveUp { onLinkLost(remote) }
        listener.attach(this)
        reportRemoteState(remote)
        listener.onConnected()
    }

    // selectedKey is cleared before anything else, so late onStateChanged or onGaveUp calls from
    // the previous remote fail their identity guard.
    private fun disconnect(releaseRemote: Boolean) {
        val previous = currentRemote
        selectedKey.value = null
        val hadActiveStation = synchronized(lock) {
            cachedQueue = null
            preferences.clear()
            awaitingStation = false
            shuffleSync.clear()
            repeatSync.clear()
            val had = activeStation != null
            activeStation = null
            had
        }
        if (hadActiveStation) listener?.onStationChanged(null)
        previous?.setOnStateChanged(null)
        previous?.setOnGaveUp(null)
        listener?.detach()

        if (releaseRemote) {
            val active = synchronized(lock) { holdCount }
            // With a hold still raised, the remote stays linked so the picker keeps its status.
            // Only with zero holders is the link left.
            if (active == 0 && previous != null) previous.leave()
        }
    }

    /** Whether the selected device counts as controlled. */
    override fun isPlaying(): Boolean =
        StateMapper.hasStationConnected(selectedKey.value, currentRemote?.let {
            toDeviceState(it.linkState.value)
        })

    /** Mirror of the selected remote's state, with its queue cached per revision. */
    override fun mirror(timestamp: Long): StateMapper.Mirror? {
        val remote = currentRemote ?: return null
        val state = remote.controllerState.value ?: return null
        val tracks = synchronized(lock) {
            val cached = cachedQueue
            // The queue conversion is reused while queueRev is unchanged. The cache holds one
            // entry, and connect and disconnect clear it, so a new remote that reuses a revision
            // number never gets stale tracks.
            if (cached != null && cached.first == state.queueRev) return@synchronized cached.second
            StateMapper.toTracks(state.queue).also { cachedQueue = state.queueRev to it }
        }
        return StateMapper.snapshotOf(state, tracks, remote.lastUpdateTime, timestamp)
    }

    override fun play() { dispatch(PlaybackAction.Play) }
    override fun pause() { dispatch(PlaybackAction.Pause) }
    override fun seekTo(position: Long) {
        // Positions are clamped to 0..86,400,000 ms, which is 24 hours. Negative seeks become 0.
        dispatch(PlaybackAction.Seek(position.coerceIn(0L, 86_400_000L)))
    }
    override fun skipNext() { dispatch(PlaybackAction.Next) }
    override fun skipPrevious() { dispatch(PlaybackAction.Previous) }

    override fun enqueue(ids: List<String>, after: Int, positionMs: Long) =
        applyQueueChange(ids, after, positionMs, withHandoffShuffle = null)

    override fun enqueue(ids: List<String>, after: Int) =
        applyQueueChange(ids, after, handoffMs = 0L, withHandoffShuffle = true)

    private fun applyQueueChange(ids: List<String>, after: Int, handoffMs: Long, withHandoffShuffle: Boolean?) {
        val remote = currentRemote ?: return
        val state = remote.controllerState.value
        // Echo window: our recent optimistic value wins until the echo.
        val (pendingShuffle, pendingRepeat) = synchronized(lock) { shuffleSync.value to repeatSync.value }
        // Precedence is the explicit handoff value, then our unacknowledged toggle, then the
        // remote's reported shuffle, then false.
        val randomize = withHandoffShuffle ?: pendingShuffle ?: state?.shuffle ?: false
        val repeat = pendingRepeat ?: state?.repeatMode ?: RepeatMode.OFF
        val current = state?.queue?.map { it.id }
        when (val action = StateMapper.handoffAction(
            current, ids, after, handoffMs, randomize, repeat, clock(),
        )) {
            is StateMapper.HandoffAction.Jump -> {
                dispatch(PlaybackAction.Jump(action.index))
                // After a jump, shuffle is sent only when the explicit value differs from what the
                // remote last reported.
                if (withHandoffShuffle != null && withHandoffShuffle != (state?.shuffle ?: false)) {
                    setShuffle(withHandoffShuffle)
                }
            }
            is StateMapper.HandoffAction.Transfer ->
                dispatch(PlaybackAction.Transfer(action.payload), timeoutMs = 45_000L, reportFailure = false)
            StateMapper.HandoffAction.Nothing -> Unit
        }
    }

    override fun replaceQueue(ids: List<String>, playNow: Boolean) {
        // At most 200 ids are sent, so 350 ids send the first 200. An empty list sends nothing.
        val trimmed = ids.take(200)
        if (trimmed.isEmpty()) return
        dispatch(PlaybackAction.QueueInsert(trimmed, playNow), timeoutMs = 30_000L)
    }

    override fun removeItems(indices: List<Int>) {
        if (indices.isEmpty()) return
        dispatch(PlaybackAction.QueueRemove(indices))
    }

    override fun moveItems(from: List<Int>, to: Int) {
        if (from.isEmpty()) return
        dispatch(PlaybackAction.QueueMove(from, to))
    }

    override fun stop() {
        val mirror = mirror() ?: return
        // Removes every upcoming item of the mirror. Nothing happens without a mirror.
        removeItems(StateMapper.upcomingIndices(mirror.index, mirror.tracks.size))
    }

    override fun release() {
        val remote = currentRemote ?: return
        // The event carries the remote's status text and is raised before disconnect clears the
        // selection.
        listener?.onEvent(SessionEvent.StoppedControlling(remote.statusText.value))
        disconnect(releaseRemote = true)
    }

    override fun refresh() {
        // The recorded station is forgotten whether or not Stop is sent.
        val hadStation = synchronized(lock) {
            val had = activeStation != null
            activeStation = null
            awaitingStation = false
            had
        }
        if (hadStation) listener?.onStationChanged(null)
        // A remote still on radio gets Stop.
        if (currentRemote?.controllerState?.value?.radio == true) dispatch(PlaybackAction.Stop)
    }

    override fun setShuffle(randomize: Boolean) {
        // Echo window: the next poll must not snap the toggle back to the snapshot value.
        val token = synchronized(lock) { shuffleSync.store(randomize) }
        dispatch(PlaybackAction.Shuffle(randomize)) { accepted ->
            synchronized(lock) { shuffleSync.expire(token, clearNow = !accepted) }
        }
    }

    override fun setRepeatMode(repeat: RepeatMode) {
        val token = synchronized(lock) { repeatSync.store(repeat) }
        dispatch(PlaybackAction.SetRepeat(repeat)) { accepted ->
            synchronized(lock) { repeatSync.expire(token, clearNow = !accepted) }
        }
    }

    override fun playRadio(station: RadioStation): Boolean {
        val remote = currentRemote ?: return false
        val action = ConnectStation.fromStation(station) ?: return false
        // The station is recorded before the send finishes. A failed send only reports an error
        // and leaves it set.
        setActiveStation(station)
        scope.launch {
            val error = remote.sendPlayRadio(action, 45_000L)
            if (error != null) reportCommandError(error, remote.statusText.value)
        }
        return true
    }

    override fun setVolume(volume: Float) {
        val target = selectedKey.value ?: return
        setRemoteVolume(StateMapper.volumePercent(volume), target)
    }

    /** Rates the item [key] on the selected remote, for ratings 0 to 5. */
    fun setRating(rating: Int, key: String) {
        // Ratings outside 0..5 are dropped without any event.
        if (rating !in 0..5) return
        applyMark(ItemMark(itemId = key, rating = rating)) { cache ->
            cache.canRate(rating, key)
        }
    }

    /** Stars or unstars the item [key] on the selected remote. */
    fun setPreference(starred: Boolean, key: String) {
        // The star is cached even when the mark is not sent, for example when no remote is linked
        // or the item is not in the queue.
        synchronized(lock) { preferences.cacheStar(starred, key) }
        applyMark(ItemMark(itemId = key, starred = starred)) { cache ->
            cache.canStar(starred, key)
        }
    }

    /** Conflated volume change for the remote under [key]. */
    fun setRemoteVolume(percent: Int, key: String) {
        val remote = remoteStates.value[key] ?: return
        val sender = synchronized(lock) {
            // There is one sender per key. It is created with the remote found on first use and
            // sends at most once per volumeIntervalMs.
            volumeJobs.getOrPut(key) {
                ConflatedSender(scope, volumeIntervalMs) { normalized ->
                    remote.sendCommand(PlaybackAction.Volume(normalized))
                }
            }
        }
        // Out-of-range percentages are clamped, for example 130 becomes 100 and -5 becomes 0.
        sender.submit(percent.coerceIn(0, 100))
    }

    /** Records [station] as started on the selected remote. */
    private fun setActiveStation(station: RadioStation?) {
        synchronized(lock) {
            activeStation = station
            awaitingStation = false
        }
        listener?.onStationChanged(station)
    }

    /** Clears [activeStation] once the remote leaves radio. */
    private fun clearStationIfNotRadio(remote: RemoteLinkSession) {
        val state = remote.controllerState.value ?: return
        val cleared = synchronized(lock) {
            when {
                // Radio sets the awaiting flag. The first non-radio state after it clears the
                // station once, and later non-radio states notify nothing.
                state.radio -> { awaitingStation = true; false }
                awaitingStation -> { awaitingStation = false; val had = activeStation != null; activeStation = null; had }
                else -> false
            }
        }
        if (cleared) listener?.onStationChanged(null)
    }

    /** Forwards the current item's rating/star to the host when the cache lets it through. */
    private fun reportRemoteState(remote: RemoteLinkSession) {
        val state = remote.controllerState.value ?: return
        val itemId = remote.currentTrack()?.id ?: return
        // A remote that reports neither rating nor star sends nothing. A merged result with
        // neither also sends nothing.
        if (state.rating == null && state.starred == null) return
        val union = synchronized(lock) { preferences.updateMarks(state.rating, state.starred, itemId) }
        if (union.rating == null && union.starred == null) return
        listener?.onMark(ItemMark(itemId, union.rating, union.starred))
    }

    // --- Remote callbacks ---

    private fun onRemoteStateChanged(remote: RemoteLinkSession) {
        // Identity-guard.
        if (selectedKey.value != remote.clientName) return
        synchronized(lock) {
            // Runs on every state update from the selected remote. The slots decide whether an
            // optimistic value has been echoed.
            shuffleSync.clearIfStale()
            repeatSync.clearIfStale()
        }
        reportRemoteState(remote)
        clearStationIfNotRadio(remote)
        listener?.onConnected()
    }

    private fun onLinkLost(remote: RemoteLinkSession) {
        // The identity guard keeps a replaced remote's give-up from disconnecting the current one.
        if (selectedKey.value != remote.clientName) return
        LinkLogger.info("stopped controlling ${remote.statusText.value}: the link is lost")
        listener?.onEvent(SessionEvent.Lost(remote.statusText.value))
        disconnect(releaseRemote = true)
    }

    // --- Commands ---

    private fun dispatch(
        action: PlaybackAction,
        timeoutMs: Long = 10_000L,
        reportFailure: Boolean = true,
        onDone: ((Boolean) -> Unit)? = null,
    ) {
        // With no remote selected, onDone still runs, and it reports true. This settles a pending
        // shuffle or repeat token instead of leaving it open.
        val remote = currentRemote
        if (remote == null) {
            // No remote selected: settle the callback right away.
            onDone?.invoke(true)
            return
        }
        scope.launch {
            val error = remote.sendCommand(action, timeoutMs)
            if (error != null && reportFailure) {
                reportCommandError(error, remote.statusText.value)
            }
            // onDone learns the outcome even when reportFailure suppresses the error event.
            onDone?.invoke(error == null)
        }
    }

    private fun reportCommandError(error: ErrorCode, name: String) {
        // UNSUPPORTED becomes update advice. Every other error is reported as COULD_NOT_SEND.
        val event = if (error == ErrorCode.UNSUPPORTED) {
            SessionEvent.PickFailed(StateMapper.ConnectAdvice.UPDATE_BOTH, name)
        } else {
            SessionEvent.CommandFailed(StateMapper.PlayFailure.COULD_NOT_SEND, name)
        }
        listener?.onEvent(event)
    }

    // --- Suspend routines ---

    /**
     * Moves control to [device], optionally handing local playback over to it.
     */
    suspend fun switchPeer(device: SendToPeer, withHandoff: Boolean) {
        val host = listener ?: return
        // Re-picking the selected device is a no-op, and onSelectionChanged is not called.
        if (selectedKey.value == device.id) return
        onSelectionChanged?.invoke()

        // The finally block clears busy on every exit, including the early returns and
        // cancellation.
        busy.value = device.id
        try {
            // The previous remote is dropped before prepareTakeover runs. It is left only if no
            // hold is raised.
            if (selectedKey.value != null) disconnect(releaseRemote = true)

            host.prepareTakeover()

            // Establish target (or fail fast).
            val remote = getOrCreateRemote(device) ?: return
            remote.startLink()
            if (!remote.isConnected()) {
                host.onEvent(SessionEvent.PickFailed(
                    StateMapper.connectHint(
                        toDeviceState(remote.linkState.value),
                        (remote.linkState.value as? RemoteLinkSession.LinkState.Refused)?.refusal,
                    ),
                    remote.statusText.value,
                ))
                return
            }

            // Give the first controller state a moment to arrive.
            if (remote.controllerState.value == null) {
                // The wait is at most 2 s. On timeout the state stays null and the plan is made
                // with isIdle(null).
                withTimeoutOrNull(2_000) { remote.controllerState.first { it != null } }
            }

            // Snapshot local state.
            val local = host.localState()

            // Decide handoff.
            val plan = StateMapper.pickFlags(
                paired = withHandoff,
                localPlaying = local.playing,
                stationPlaying = local.radio,
                localPaused = local.queueIds.isNotEmpty(),
                connected = remote.isConnected(),
            )

            // A local radio station is started on the remote by station.
            val radioStation = if (withHandoff && local.radio) {
                local.station?.let { ConnectStation.fromStation(it) }
            } else {
                null
            }
            // The station path runs only when handing off a local radio whose station converts to
            // a ConnectStation. Everything else goes through queue transfer.
            if (radioStation == null || local.station == null) {
                if (plan.transfer) {
                    val payload = SendToPayload.create(
                        trackIds = local.queueIds,
                        currentIndex = local.index,
                        positionMs = local.positionMs,
                        shuffle = local.shuffle,
                        repeatMode = local.repeatMode,
                        playing = local.playing,
                        sentAtMs = clock(),
                    )
                    // When no payload can be built, nothing is sent, but the remote is still
                    // committed below.
                    if (payload != null) {
                        val error = remote.sendCommand(PlaybackAction.Transfer(payload), 45_000L)
                        if (error != null) {
                            val failure = StateMapper.playFailure(error, false)
                                ?: StateMapper.PlayFailure.COULD_NOT_SEND
                            host.onEvent(SessionEvent.CommandFailed(failure, remote.statusText.value))
                            // A failed transfer leaves the remote only when nobody holds it.
                            val liveHolders = synchronized(lock) { holdCount }
                            if (liveHolders == 0) remote.leave()
                            return
                        }
                        if (plan.pauseLocalAfterAck) host.pauseLocal()
                    }
                } else if (local.playing) {
                    // Without a transfer, a playing local player is still paused so two devices
                    // don't play at once.
                    host.pauseLocal()
                }

                // Commit: install controller session.
                connectRemote(remote)
                host.onEvent(SessionEvent.PlayingOn(remote.statusText.value))
                return
            }

            val error = remote.sendPlayRadio(radioStation, 45_000L)
            if (error != null) {
                reportCommandError(error, remote.statusText.value)
                val liveHolders = synchronized(lock) { holdCount }
                if (liveHolders == 0) remote.leave()
                return
            }
            if (local.playing) host.pauseLocal()

            // Commit: install controller session with its station.
            connectRemote(remote)
            // connectRemote resets activeStation to null, so the station is recorded only after
            // the commit. Reversing these two calls would drop the station the remote was just
            // started on.
            setActiveStation(local.station)
            host.onEvent(SessionEvent.PlayingOn(remote.statusText.value))
        } finally {
            busy.value = null
        }
    }

    /**
     * Release current controller session, then resume locally.
     */
    suspend fun reclaimRemote() {
        val host = listener ?: return
        val previous = currentRemote ?: return

        // busy carries this device's id while playback is being reclaimed.
        busy.value = instanceId

        try {
                val state = previous.controllerState.value
                val nowOnRadio = state?.radio == true
                val lastStation = synchronized(lock) { activeStation }
                // The first attempt uses no fetched stations. The lookup below runs only when that
                // fails, the state has a valid station id, and the station changed.
                var station = StationResolver.resolve(state, lastStation, emptyList())
                val key = state?.validStationId
                var resolved = true
                if (station == null && key != null && StationResolver.isStationChanged(state, lastStation)) {
                    val fetched = host.findStations(key)
                    // A late result landing after a re-select must not act.
                    if (selectedKey.value != previous.clientName) return
                    // resolved is false only when the lookup itself failed (null), not when it
                    // found nothing.
                    resolved = fetched != null
                    station = StationResolver.resolve(state, lastStation, fetched ?: emptyList())
                }

                when {
                    station != null -> {
                        // The remote is told to stop before the session is dropped and the station
                        // starts here.
                        previous.sendCommand(PlaybackAction.Stop)
                        // releaseRemote is false on every branch. Whether to leave is decided once
                        // at the end by the hold count.
                        disconnect(releaseRemote = false)
                        host.playStation(station)
                    }
                    !nowOnRadio -> {
                        // The payload is built from the estimated position before disconnect
                        // clears the session.
                        val payload = StateMapper.queuePayload(state, previous.estimatePosition(clock()), clock())
                        disconnect(releaseRemote = false)
                        // The remote is paused only after the host accepted the queue, so playback
                        // is never stopped on both sides.
                        if (payload != null && host.sendTransfer(payload)) {
                            previous.sendCommand(PlaybackAction.Pause)
                        }
                    }
                    else -> {
                        disconnect(releaseRemote = false)
                        host.onEvent(
                            when {
                                // A missing station id maps to update advice. A finished lookup
                                // that found nothing maps to RadioStationNotHere, and a failed
                                // lookup maps to RadioStationsFailed.
                                key == null -> SessionEvent.PickFailed(
                                    StateMapper.ConnectAdvice.UPDATE_BOTH, previous.statusText.value,
                                )
                                resolved -> SessionEvent.RadioStationNotHere
                                else -> SessionEvent.RadioStationsFailed
                            },
                        )
                    }
                }

                val liveHolders = synchronized(lock) { holdCount }
                // The remote stays linked while any holder remains.
                if (liveHolders == 0) previous.leave()
        } finally {
            busy.value = null
        }
    }

    // --- Local state snapshot ---

    data class Local(
        val queueIds: List<String>,
        val index: Int,
        val positionMs: Long,
        val shuffle: Boolean,
        val repeatMode: RepeatMode,
        val playing: Boolean,
        /** True when the player is a radio stream. */
        val radio: Boolean,
        /** Active station, when [radio]. */
        val station: RadioStation?,
    )

    /** Session event emitted to host. */
    sealed class SessionEvent {
        /** A controller command failed. */
        data class CommandFailed(val failure: StateMapper.PlayFailure, val name: String) : SessionEvent()
        /** The link to the controlled device was lost. */
        data class Lost(val name: String) : SessionEvent()
        /** The device could not be picked. */
        data class PickFailed(val failure: StateMapper.ConnectAdvice, val name: String) : SessionEvent()
        /**
         * Raised after a pick commits.
         */
        data class PlayingOn(val name: String) : SessionEvent()
        /** The reclaimed station was not found among this device's stations. */
        data object RadioStationNotHere : SessionEvent()
        /** Looking up the reclaimed station failed. */
        data object RadioStationsFailed : SessionEvent()
        /**
         * Raised when release ends control.
         */
        data class StoppedControlling(val name: String) : SessionEvent()
        data class Together(val event: app.renlevo.android.api.link.SessionEvent, val name: String) : SessionEvent()
    }
}
