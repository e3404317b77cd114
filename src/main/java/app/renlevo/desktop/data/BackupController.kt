/*
 * Exports settings as JSON to a file and restores them through a staged flow published on a
 * StateFlow. restoreFrom reads the file off the main thread and passes the text to loadBackup,
 * which parses it, keeps the bundle in pendingBundle and emits Confirm. confirmRestore applies
 * that bundle through runOp, emits Restored and keeps the report's undo in pendingAction, which
 * runPendingAction runs once. cancel clears both pending fields and the state, and the companion
 * turns each state into dialog title and message text.
 */
package app.renlevo.desktop.data

import app.renlevo.android.model.BackupParseError
import app.renlevo.android.model.SettingsBackupReport
import app.renlevo.android.model.SettingsBundle
import app.renlevo.android.model.SettingsExporter
import app.renlevo.android.model.SettingsSync
import app.renlevo.android.model.SuspendAction
import java.nio.file.Files
import java.nio.file.Path
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Exports the settings backup to a file and restores one from a file, with a
 * confirm step before applying and an undo action afterwards. The desktop prefs
 * facade is passed in as the SettingsSync the exporter reads from and applies to.
 */
class BackupController(
    private val eventReporter: SettingsSync,
    private val scope: CoroutineScope,
    private val runOp: suspend (suspend () -> SettingsBackupReport) -> SettingsBackupReport,
) {
    /**
     * Each non-null state stands for one dialog; a null state means no dialog is shown.
     */
    sealed interface BackupState {
        data class Confirm(val count: Int) : BackupState
        data class Restored(val applied: Int, val skipped: Int, val canUndo: Boolean) : BackupState
        data class Failed(val error: BackupParseError) : BackupState
    }

    private val exporter = SettingsExporter(eventReporter)

    /**
     * Starts null, so nothing is shown until a backup is loaded or fails to load.
     */
    private val _state = MutableStateFlow<BackupState?>(null)
    val state: StateFlow<BackupState?> = _state.asStateFlow()

    /**
     * Set only by a successful parse and cleared by the first confirmRestore, so a second confirm
     * does nothing.
     */
    private var pendingBundle: SettingsBundle? = null
    /**
     * Holds the undo from the last restore until runPendingAction or cancel clears it.
     */
    private var pendingAction: SuspendAction? = null

    /** File name for a settings backup. */
    fun backupFileName(): String = SettingsExporter.fileName()

    /** Write the settings backup JSON to [path]. Returns success. */
    suspend fun exportTo(path: Path): Boolean {
        // The JSON is built in the caller's context; only the file write moves to the IO
        // dispatcher.
        val json = exporter.exportJson()
        return withContext(Dispatchers.IO) {
            // Any exception from the write becomes false instead of propagating.
            runCatching { FileStore.writeText(path, json) }.isSuccess
        }
    }

    fun exportInBackground(path: Path) {
        // The Boolean result of the export is discarded here.
        scope.launch { exportTo(path) }
    }

    fun restoreFrom(path: Path) {
        scope.launch {
            val text = withContext(Dispatchers.IO) {
                // Files over 2 MiB are not read and count as not a backup;
                // any read failure also yields null (null -> Failed).
                runCatching {
                    if (Files.size(path) > 2097152L) null
                    else Files.readString(path)
                }.getOrNull()
            }
            // A missing, unreadable or oversized file shows the same NotABackup failure as content
            // that does not parse.
            if (text == null) {
                _state.value = BackupState.Failed(BackupParseError.NotABackup)
                return@launch
            }
            loadBackup(text)
        }
    }

    fun loadBackup(text: String) {
        // Only BackupParseError is caught and turned into Failed; any other exception from parsing
        // propagates to the caller.
        try {
            val bundle = exporter.parseSettings(text)
            pendingBundle = bundle
            // The dialog count comes from the bundle, e.g. a bundle whose totalCount() is 40 asks
            // to replace 40 settings.
            _state.value = BackupState.Confirm(bundle.totalCount())
        } catch (e: BackupParseError) {
            _state.value = BackupState.Failed(e)
        }
    }

    fun confirmRestore() {
        val bundle = pendingBundle ?: return
        pendingBundle = null
        // Clearing the state hides the confirm dialog while the restore runs; Restored appears
        // only after runOp returns.
        _state.value = null
        scope.launch {
            // runOp wraps the import and hands back the report whose fields fill the Restored
            // state below.
            val report = runOp { exporter.resolveImport(bundle) }
            pendingAction = report.undo
            _state.value = BackupState.Restored(
                applied = report.applied,
                skipped = report.total,
                canUndo = report.undo != null,
            )
        }
    }

    fun cancel() {
        pendingBundle = null
        pendingAction = null
        _state.value = null
    }

    fun runPendingAction() {
        // Returns without effect when no undo is held, e.g. after cancel or after the undo already
        // ran.
        val action = pendingAction ?: return
        pendingAction = null
        _state.value = null
        scope.launch {
            // The undo's outcome is not shown: runOp receives an empty report to satisfy its type,
            // and the state stays null afterwards.
            runOp {
                action.execute()
                SettingsBackupReport(0, emptyList(), emptyList(), emptyList())
            }
        }
    }

    companion object {
        /**
         * The when is exhaustive over the sealed interface, so a new state type forces new text
         * here and in message.
         */
        fun title(state: BackupState): String = when (state) {
            is BackupState.Confirm -> "Restore Settings?"
            is BackupState.Restored -> "Settings Restored"
            is BackupState.Failed -> "Could Not Import Settings"
        }

        fun message(state: BackupState): String = when (state) {
            is BackupState.Confirm ->
                "This replaces ${state.count} settings on this device with the ones in the file. " +
                    "Servers, accounts and downloads are not part of a backup."
            is BackupState.Restored ->
                "${state.applied} settings restored, ${state.skipped} skipped. " +
                    "Quit and reopen RenleVo so every setting takes effect."
            is BackupState.Failed -> when (state.error) {
                is BackupParseError.NewerVersion ->
                    "This backup was made by a newer version of RenleVo. Update the app and try again."
                // NotABackup is matched as a single value, while NewerVersion is matched by type.
                BackupParseError.NotABackup -> "This file is not a RenleVo settings backup."
            }
        }
    }
}
