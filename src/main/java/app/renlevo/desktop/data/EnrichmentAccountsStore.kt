/*
 * Reads and writes enrichment account settings as a JSON file in the given directory, with both
 * operations running on the IO dispatcher.
 */
package app.renlevo.desktop.data

import java.nio.file.Path
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json

class EnrichmentAccountsStore(private val directory: Path = AppDirectories.dataDir()) {
    /**
     * ignoreUnknownKeys lets files with extra fields still decode, and encodeDefaults writes every
     * field, even one left at its default value.
     */
    private val json = Json {
        ignoreUnknownKeys = true
        encodeDefaults = true
    }

    private val accountsFile: Path
        get() = directory.resolve("enrichment-accounts.json")

    /**
     * A null read or any decode failure gives a fresh EnrichmentAccounts(), so absent or bad
     * content yields defaults instead of an error.
     */
    suspend fun loadAccounts(): EnrichmentAccounts = withContext(Dispatchers.IO) {
        FileStore.readText(accountsFile)
            ?.let { runCatching { json.decodeFromString<EnrichmentAccounts>(it) }.getOrNull() }
            ?: EnrichmentAccounts()
    }

    suspend fun saveAccounts(accounts: EnrichmentAccounts): Unit = withContext(Dispatchers.IO) {
        FileStore.writeText(accountsFile, json.encodeToString(accounts), ownerOnly = true)
    }
}
