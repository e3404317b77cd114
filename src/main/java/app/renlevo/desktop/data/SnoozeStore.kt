/*
 * Keeps snooze values as one file per key under a directory, implementing SnoozeKeyValueStore. get
 * reads that file through FileStore, and put writes it or deletes it. file() turns each key into
 * the file's path.
 */
package app.renlevo.desktop.data

import app.renlevo.android.model.SnoozeKeyValueStore
import java.nio.file.Files
import java.nio.file.Path

class SnoozeStore(private val directory: Path = AppDirectories.stateDir().resolve("snoozes")) :
    SnoozeKeyValueStore {
    override fun get(key: String): String? = FileStore.readText(file(key))

    override fun put(key: String, value: String?) {
        // Any exception from deleting or writing is caught and dropped, so put never throws to its
        // caller.
        runCatching {
            val path = file(key)
            // A null value deletes the key's file, and deleting a file that is absent does
            // nothing.
            if (value == null) {
                Files.deleteIfExists(path)
            } else {
                FileStore.writeText(path, value)
            }
        }
    }

    // Replaces every character outside letters, digits, '.', '-' and '_' so the key is a safe file name.
    private fun file(key: String): Path {
        val sanitized = key.map { charAt ->
            if (!charAt.isLetterOrDigit() && charAt != '.' && charAt != '-' && charAt != '_') {
                '_'
            } else {
                charAt
            }
        }.joinToString("")
        // For example, the key "user:42" becomes user_42.json inside directory.
        return directory.resolve(sanitized + ".json")
    }
}
