package app.renlevo.desktop.rockbox

import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

/**
 * Tracks which Rockbox iPod (if any) is currently selected and which other
 * mounts are available, and re-polls both so the picker follows plug/unplug.
 *
 * [listMounts], [grantedNames] and [onGranted] are injected so this stays
 * a plain class.
 */
class RockboxDeviceMonitor(
    private val listMounts: () -> List<File> = RockboxVolumes::listVolumes,
    /** Volume labels of previously granted iPods (see [onGranted]). */
    private val grantedNames: () -> Set<String>,
    /**
     * Called with the device's name when an iPod is deliberately picked via
     * [select] -- not from auto-detection.
     */
    private val onGranted: (String) -> Unit,
) {
    /**
     * The selected iPod, or null when nothing is selected.
     */
    private val selected = MutableStateFlow<RockboxDevice?>(null)
    val selectedState: StateFlow<RockboxDevice?> = selected

    private val mounts = MutableStateFlow<List<File>>(emptyList())
    val mountsState: StateFlow<List<File>> = mounts

    /**
     * True when the most recent [select] call targeted a volume that
     * [RockboxDevice.detect] did not accept. Cleared as soon as a later
     * [select] call succeeds.
     */
    private val invalid = MutableStateFlow(false)
    val invalidState: StateFlow<Boolean> = invalid

    private var refreshJob: Job? = null

    /** Name of the device last cleared via [deselect]; it is not auto-adopted again while mounted. */
    private var dismissed: String? = null

    /** Begin the periodic re-list. Idempotent; no-op after the first call. */
    fun start(scope: CoroutineScope) {
        // The guard checks only refreshJob, which is never cleared, so once a first call has
        // launched polling every later call returns here, even after that first scope is
        // cancelled.
        if (refreshJob != null) return
        // Refresh once before launching, so the state flows hold real values before the first
        // two-second wait.
        refresh()
        refreshJob = scope.launch {
            while (true) {
                // Polling runs until the scope is cancelled; delay is where that cancellation
                // takes effect.
                delay(2_000)
                refresh()
            }
        }
    }

    /**
     * Selects the device mounted at [file] and reports it through [onGranted].
     * When [file] is not a Rockbox device, [invalidState] is set instead and
     * the selection is left unchanged.
     */
    fun select(file: File) {
        val device = RockboxDevice.detect(file)
        if (device == null) {
            invalid.value = true
            return
        }
        invalid.value = false
        dismissed = null
        // onGranted runs before the selection is published, so the refresh below can already
        // auto-adopt this name from grantedNames.
        onGranted(device.name)
        selected.value = device
        // This refresh keeps the new selection only if its name equals some current mount's volume
        // label; otherwise it is dropped at once.
        refresh()
    }

    /** Clears the selection and re-reads the mounts. */
    fun deselect() {
        dismissed = selected.value?.name
        selected.value = null
        refresh()
    }

    /** Re-reads the mounted volumes and re-resolves the selection. */
    fun refresh() {
        // Only directories count; the drop check, auto-adopt and mounts list all use this filtered
        // list.
        val all = listMounts()
            .filter { it.isDirectory }

        // Drop the selection if its volume label no longer appears among the
        // current mounts.
        if (selected.value != null &&
            all.none { RockboxVolumes.displayName(it) == selected.value?.name }
        ) {
            val seen = all.joinToString { RockboxVolumes.displayName(it) }.ifEmpty { "(no mounts)" }
            System.err.println(
                "[RenleVo] Rockbox device dropped: ${selected.value?.name} not among $seen"
            )
            selected.value = null
        }
        // A dismissed device that is no longer mounted auto-adopts again when it comes back.
        if (all.none { RockboxVolumes.displayName(it) == dismissed }) dismissed = null
        if (selected.value == null) {
            // Only previously granted iPods auto-adopt (matched by their
            // current mount label). Any other iPod shows up in the mounts
            // list below and must be picked through [select].
            val granted = grantedNames()
            // The first granted mount in listMounts order that detect accepts wins; granted
            // labels that are not Rockbox volumes are skipped, and the result is null if none
            // qualify.
            selected.value = all
                .asSequence()
                .filter { RockboxVolumes.displayName(it) in granted && RockboxVolumes.displayName(it) != dismissed }
                .mapNotNull(RockboxDevice::detect)
                .firstOrNull()
        }
        // The selected device is not listed among the other mounts.
        val selName = selected.value?.name
        // Every mount sharing the selected label is hidden, not just the selected one.
        mounts.value = all.filter { RockboxVolumes.displayName(it) != selName }
    }

    companion object {
        const val limit = 8
    }
}
