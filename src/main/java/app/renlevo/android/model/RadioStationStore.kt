package app.renlevo.android.model

import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json

/**
 * The Internet Radio stations of each account: every list the server gives is kept under the
 * account's key (and handed to [onWrite] as JSON), so that while offline the last list still shows.
 */
class RadioStationStore(
    private val keyTransform: (String) -> String,
    private val onWrite: (String, String) -> Unit,
    private val keyProvider: () -> String,
    private val isOffline: () -> Boolean,
    private val scopedKey: (String, String) -> String,
) {
    enum class LoadOutcome { LOADED, EMPTY, NO_NETWORK }

    private val saved = java.util.concurrent.ConcurrentHashMap<String, List<RadioStation>>()

    private fun key(): String = scopedKey(keyTransform("radioStations"), keyProvider())

    /** The list last kept for the current account, empty when none was. */
    private fun savedStations(): List<RadioStation> = saved[key()].orEmpty()

    /** Offline, the kept list; else the server's list, kept. A failed fetch falls back to a kept list. */
    suspend fun loadStationsFromServer(fetch: suspend () -> List<RadioStation>): List<RadioStation> {
        if (isOffline()) return savedStations()
        return try {
            fetchAndSave(fetch)
        } catch (e: kotlinx.coroutines.CancellationException) {
            throw e
        } catch (e: Exception) {
            savedStations().ifEmpty { throw e }
        }
    }

    /** Fetches the server's list and keeps it for the current account. */
    suspend fun fetchAndSave(fetch: suspend () -> List<RadioStation>): List<RadioStation> {
        val stations = fetch()
        val key = key()
        saved[key] = stations
        onWrite(key, Json.encodeToString(ListSerializer(RadioStation.serializer()), stations))
        return stations
    }

    companion object {
        /** Offline, the stations can't play; else the list is loaded or empty. */
        fun outcomeFor(count: Int, offline: Boolean): LoadOutcome = when {
            offline -> LoadOutcome.NO_NETWORK
            count == 0 -> LoadOutcome.EMPTY
            else -> LoadOutcome.LOADED
        }
    }
}
