/*
 * Keeps the Last.fm account name in a file under the state directory, which each get reads and
 * each set rewrites or deletes.
 */
package app.renlevo.desktop

import app.renlevo.android.model.LastFmAccountGate
import app.renlevo.desktop.data.AppDirectories
import app.renlevo.desktop.data.FileStore
import java.nio.file.Files
import java.nio.file.Path

class LastFmOwnerStore : LastFmAccountGate.AccountStore {
    override var storedAccount: String?
        get() = FileStore.readText(ownerFilePath())
    set(account) {
        // Null deletes the file, and runCatching swallows failures in both the delete and the
        // write.
        if (account == null) runCatching { Files.deleteIfExists(ownerFilePath()) }
        else runCatching { FileStore.writeText(ownerFilePath(), account) }
    }
    private fun ownerFilePath(): Path = AppDirectories.stateDir().resolve("lastfm-owner.json")
}
