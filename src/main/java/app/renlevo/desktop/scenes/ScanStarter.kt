package app.renlevo.desktop.scenes

import androidx.compose.runtime.MutableState
import app.renlevo.android.api.SubsonicApi
import app.renlevo.android.model.ScanStatus

/**
 * Starts a library scan and reports the outcome in [message]. Then refreshes
 * [scanStatus], which becomes null if the status request fails, and clears
 * [scanning].
 */
internal suspend fun runScanStart(
    full: Boolean,
    api: SubsonicApi?,
    message: MutableState<String?>,
    scanStatus: MutableState<ScanStatus?>,
    scanning: MutableState<Boolean>,
) {
    // A null api or any exception from startScan counts as not started, because runCatching turns
    // both into false.
    val started = runCatching { api!!.startScan(full) }.getOrDefault(false)
    setErrorMessage(
        message,
        if (started) {
            if (full) "Full scan started." else "Quick scan started."
        } else {
            "The server did not start a scan (this usually needs an admin account)."
        },
    )
    // Runs even when the start failed, so the shown status is refreshed either way.
    setScanStatus(scanStatus, runCatching { api!!.getScanStatus() }.getOrNull())
    // Cleared only after both requests have finished.
    setIsScanning(scanning, false)
}

// The state writers it calls, written from its calls.
internal fun setErrorMessage(message: MutableState<String?>, text: String?) {
    message.value = text
}

internal fun setScanStatus(scanStatus: MutableState<ScanStatus?>, status: ScanStatus?) {
    scanStatus.value = status
}

internal fun setIsScanning(scanning: MutableState<Boolean>, value: Boolean) {
    scanning.value = value
}
