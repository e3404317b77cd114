package app.renlevo.android.model.historyimport

import java.io.File
import java.nio.file.AtomicMoveNotSupportedException
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.security.MessageDigest
import kotlinx.serialization.json.Json

/**
 * Reads + writes one [ImportLedger] per key as a small JSON file
 * `ledger-<hex key>.json` in [directory]. Writes go through a temp file and a
 * rename; an unreadable / malformed file falls back to an empty ledger.
 */
class ImportLedgerStore(
    private val directory: File,
) {
    private val json = Json { ignoreUnknownKeys = true }

    fun load(key: String): ImportLedger =
        try {
            ImportLedger.restore(
                json.decodeFromString(ImportLedger.Stored.serializer(), ledgerFile(key).readText(Charsets.UTF_8)),
            )
        } catch (e: Exception) {
            ImportLedger()
        }

    fun save(ledger: ImportLedger, key: String) {
        directory.mkdirs()
        val target = ledgerFile(key)
        // The temp file sits in the same directory as the target, so the move stays on one volume.
        val tmp = File(directory, "${target.name}.tmp")
        tmp.writeText(json.encodeToString(ImportLedger.Stored.serializer(), ledger.toStored()), Charsets.UTF_8)
        try {
            Files.move(tmp.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE)
        } catch (e: AtomicMoveNotSupportedException) {
            // Atomic move unsupported on this volume — the non-atomic replace
            // still works; a torn final write just degrades the ledger to the
            // malformed-fallback on the next load.
            Files.move(tmp.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING)
        }
    }

    private fun ledgerFile(key: String): File {
        // Each UTF-8 byte becomes two hex chars, so "ab" gives "6162". Keys over 100 bytes switch
        // to the hash form, whose "sha256-" prefix can never match a pure hex suffix.
        val safe = key.toByteArray(Charsets.UTF_8).joinToString("") { "%02x".format(it) }
        val suffix = if (safe.length <= 200) safe else "sha256-" + sha256Hex(key)
        return File(directory, "ledger-$suffix.json")
    }

    /** SHA-256 hex of [key] — the fixed-width fallback for an over-long key. */
    private fun sha256Hex(key: String): String =
        MessageDigest.getInstance("SHA-256").digest(key.toByteArray(Charsets.UTF_8))
            .joinToString("") { "%02x".format(it) }
}
