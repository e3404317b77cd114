package app.renlevo.desktop.data

import app.renlevo.android.api.ReachabilityMonitor
import app.renlevo.android.model.SeekStep
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Periodically pings the server and publishes its reachability. Polls every [okIntervalMs] while
 * connected and on the failure schedule otherwise; only a second consecutive failure marks the
 * server UNREACHABLE. `scope` owns the polling loop.
 *
 * start() is idempotent (a no-op if already running).
 *
 * probeTimeoutMs bounds each probe: a ping with no answer counts as a failure and the loop keeps
 * running.
 */
class HealthMonitor(
    private val ping: suspend () -> Health,
    private val scope: CoroutineScope,
    /** Healthy poll interval. */
    private val okIntervalMs: Long = 20_000,
    private val failIntervalMs: Long = 5_000,
    /** Hard bound on a single probe; a probe with no answer is a failure, not a hang. */
    private val probeTimeoutMs: Long = 5_000,
    /**
     * The newest moment something real responded from the server, in [System.nanoTime] units.
     * A transport failure of the ping is ignored when the app got a server response after the
     * probe began. Default: [ReachabilityMonitor]; injectable for tests.
     */
    private val lastRealResponseAtNanos: () -> Long? = { ReachabilityMonitor.lastSuccessNanos },
    private val nowNanos: () -> Long = System::nanoTime,
) {
    private var job: Job? = null
    // Stays CHECKING until the first probe result, and again after stop().
    private val _state = MutableStateFlow(ConnectionState.CHECKING)
    val state: StateFlow<ConnectionState> = _state.asStateFlow()
    /** Why the last probe failed. */
    private val _reason = MutableStateFlow<ErrorCategory?>(null)
    val reason: StateFlow<ErrorCategory?> = _reason.asStateFlow()
    /** Message of the last failed probe. */
    private val _message = MutableStateFlow<String?>(null)
    val message: StateFlow<String?> = _message.asStateFlow()

    // Consecutive counted failures. A healthy probe or stop() resets it; ignored (stalled) probes
    // leave it unchanged.
    private var failureCount = 0

    /** Wakes the loop early. */
    private val wakeChannel = Channel<Unit>(Channel.CONFLATED)

    fun start() {
        // A second start() while the loop runs would launch a second loop polling in parallel.
        if (job?.isActive == true) return
        // Drain any stale wake permit so the first sleep is the full interval, not an instant probe.
        wakeChannel.tryReceive()
        job = scope.launch {
            while (isActive) {
                // Taken before the ping, so a server response that arrives while the probe is in
                // flight still counts as newer.
                val beganAt = nowNanos()
                val result = try {
                    withTimeoutOrNull(probeTimeoutMs) { ping() }
                        ?: Health.Failed(message = "No answer within ${probeTimeoutMs / 1_000}s", transportFailure = true)
                } catch (e: Exception) {
                    // Rethrown so that stop() ends the loop instead of being recorded as a failed
                    // probe.
                    if (e is kotlinx.coroutines.CancellationException) throw e
                    // A throwing probe is a failure, not a crash; it counts as a transport
                    // failure when it is a connection failure.
                    Health.Failed(message = e.message, transportFailure = ReachabilityMonitor.isConnectionFailure(e))
                }
                // A transport failure of the ping while the app itself got a real server response
                // since the probe began is ignored: it neither counts nor changes the state.
                val pingStalled = result is Health.Failed && result.transportFailure &&
                    (lastRealResponseAtNanos()?.let { last -> last >= beganAt } ?: false)
                when {
                    result is Health.Healthy -> {
                        failureCount = 0
                        _state.value = ConnectionState.CONNECTED; _reason.value = null; _message.value = null
                    }
                    pingStalled -> Unit
                    else -> {
                        // The first failure leaves the state as it was. For example, CONNECTED
                        // stays CONNECTED with failureCount 1, and the second failure switches it
                        // to UNREACHABLE.
                        failureCount++
                        // Only declare UNREACHABLE on the second consecutive failure.
                        if (failureCount >= 2) {
                            _state.value = ConnectionState.UNREACHABLE
                            val failed = result as Health.Failed
                            _reason.value = failed.kind; _message.value = failed.message
                        }
                    }
                }
                // Poll at okIntervalMs while connected; otherwise at the failure interval, which
                // follows the SeekStep schedule unless failIntervalMs was changed from 5000ms.
                val failing = !(failureCount <= 0 && _state.value == ConnectionState.CONNECTED)
                // Only the exact value 5000 selects SeekStep.stepFor(failureCount). Any other
                // value is used as a fixed interval.
                val failInterval = if (failIntervalMs == 5_000L) SeekStep.stepFor(failureCount) else failIntervalMs
                val interval = if (failing) failInterval else okIntervalMs
                // Sleep the next interval, but wake early on requestProbe().
                withTimeoutOrNull(interval) { wakeChannel.receive() }
            }
        }
    }

    fun stop() {
        job?.cancel(); job = null
        failureCount = 0
        // Resets everything so the next start() begins from CHECKING with no stale reason or
        // message.
        _state.value = ConnectionState.CHECKING; _reason.value = null; _message.value = null
    }

    /** Request an immediate probe. No-op if stopped. */
    fun requestProbe() { if (job?.isActive == true) wakeChannel.trySend(Unit) }

    /** Re-probe immediately. No-op if stopped. */
    fun requestProbeNow() { if (job?.isActive == true) wakeChannel.trySend(Unit) }

    private companion object
}
