package app.renlevo.desktop.system

import app.renlevo.android.model.GestureMapper
import app.renlevo.android.model.GestureMapper.GestureAction
import app.renlevo.android.model.GestureMapper.GestureMapping
import app.renlevo.android.model.GestureMapper.TapCounter
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit

/**
 * Turns headset button presses into the mapped gesture. Counting and deciding are the
 * shared [TapCounter] and [GestureMapper]; this class only owns the timing: presses
 * arriving within the grace period are resolved together as one multi-press.
 */
class HeadsetPresses(
    private val mapping: () -> GestureMapping,
    private val onNext: () -> Unit,
    private val onPrevious: () -> Unit,
    private val onFavorite: () -> Unit,
    private val clock: () -> Long = { System.nanoTime() / 1_000_000 },
) {
    private val counter = TapCounter()
    // Only the last press's command is kept; it runs when no gesture action is mapped.
    private var single: () -> Unit = {}
    private var pending: ScheduledFuture<*>? = null
    private var generation = 0L

    private val timer: ScheduledExecutorService =
        Executors.newSingleThreadScheduledExecutor { runner ->
            Thread(runner, "renlevo-headset").apply { isDaemon = true }
        }

    /** One headset button press. Immediate unless gesture handling is active. */
    @Synchronized
    fun press(command: () -> Unit) {
        // With gestures inactive, presses are neither counted nor delayed.
        if (!mapping().isActive) {
            command()
            return
        }
        counter.register(clock())
        single = command
        // cancel(false) does not stop a resolve already running; the generation check in resolve
        // covers that race.
        pending?.cancel(false)
        val armed = ++generation
        // Each press restarts the 400 ms window. Presses at 0 and 300 ms resolve together at 700
        // ms as two taps.
        pending = timer.schedule({ resolve(armed) }, 400L, TimeUnit.MILLISECONDS)
    }

    @Synchronized
    internal fun resolve(scheduledBy: Long) {
        // A superseding press re-armed the timer after expiry but before execution.
        if (scheduledBy != generation) return
        val taps = counter.drain(Long.MAX_VALUE)
        if (taps == 0) return
        val action = GestureMapper.resolveAction(taps, mapping())
        System.err.println("RenleVo: [HEADSET] presses=$taps action=${action ?: "single"}")
        when (action) {
            GestureAction.NEXT -> onNext()
            GestureAction.PREVIOUS -> onPrevious()
            GestureAction.FAVORITE -> onFavorite()
            // OFF swallows the presses, and null runs the last single command.
            GestureAction.OFF -> Unit
            null -> single()
        }
    }
}
