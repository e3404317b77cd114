/*
 * Drives BackupController over a real SettingsStore. It exports the store to a file, changes the
 * settings and then restores. The restore first emits Confirm and writes the file's settings only
 * after confirmRestore, which then emits Restored. After each step the state flow is awaited for
 * its first non-null value, with a five-second timeout. cancel comes before the foreign file, so
 * the state then awaited is Failed with NotABackup and not the earlier Restored.
 */
package app.renlevo.desktop.data

import app.renlevo.android.model.BackupParseError
import java.nio.file.Files
import java.nio.file.Path
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertIs
import kotlin.test.assertTrue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.jupiter.api.io.TempDir

/** Export Settings… and Import Settings…: a backup file of the desktop settings, restored after a change. */
class SettingsBackupTest {
    @TempDir
    lateinit var dir: Path

    @Test
    fun aBackupFileRestoresTheSettingsAndAForeignFileIsRefused() = runBlocking {
        val store = SettingsStore(dir)
        store.update { it.copy(appearance = ThemeMode.LIGHT, showTopTags = false) }
        // The last argument takes a block and runs it at once, so anything BackupController hands
        // it runs on the calling thread.
        val backups = BackupController(ChoiceRegistry(store), CoroutineScope(SupervisorJob() + Dispatchers.Default)) { it() }
        val file = dir.resolve(backups.backupFileName())
        assertTrue(backups.exportTo(file))

        store.update { it.copy(appearance = ThemeMode.DARK, showTopTags = true) }
        backups.restoreFrom(file)
        assertIs<BackupController.BackupState.Confirm>(withTimeout(5_000) { backups.state.first { it != null } })
        backups.confirmRestore()
        assertIs<BackupController.BackupState.Restored>(withTimeout(5_000) { backups.state.first { it != null } })
        // Fresh stores read the file, so these checks see what was written to disk rather than
        // what the first store holds in memory.
        assertEquals(ThemeMode.LIGHT, SettingsStore(dir).settings.appearance)
        assertEquals(false, SettingsStore(dir).settings.showTopTags)

        backups.cancel()
        val other = Files.writeString(dir.resolve("other.json"), """{"app":"Something else","schemaVersion":1,"settings":{}}""")
        backups.restoreFrom(other)
        val failed = assertIs<BackupController.BackupState.Failed>(withTimeout(5_000) { backups.state.first { it != null } })
        assertEquals(BackupParseError.NotABackup, failed.error)
    }
}
