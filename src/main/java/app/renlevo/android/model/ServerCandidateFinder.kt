/*
 * Finds other server keys with the same serverName (the text after the last colon) and summarizes
 * what each CandidateSource holds for them. findCandidates asks every store's countMatches for
 * each key, folds the results by capability into a Candidate, and sorts by normalized host;
 * countMatchingStores copies data between keys with sync.
 */
package app.renlevo.android.model

class ServerCandidateFinder(private val stores: List<CandidateSource>) {

    companion object ServerKeys {
        fun combineKey(host: String, username: String): String? {
            // A blank host or username yields null rather than a key with an empty side.
            if (host.isBlank() || username.isBlank()) return null
            return "$host:$username"
        }

        fun serverName(key: String): String = key.substringAfterLast(':')

        fun hostPart(key: String): String = key.substringBeforeLast(':')

        fun normalizeHost(key: String): String = hostPart(key).let { host ->
            listOf("https://", "http://").fold(host) { acc, prefix ->
                if (acc.startsWith(prefix)) acc.removePrefix(prefix) else acc
            }
        }
    }

    enum class Capability {
        MIRRORED_PLAYLISTS,
        DOWNLOAD_OWNERSHIP,
        LIBRARY_SELECTION,
    }

    interface CandidateSource {
        fun capability(): Capability
        suspend fun countMatches(serverKey: String): Int
        suspend fun sync(from: String, to: String)
    }

    data class Candidate(
        val serverKey: String,
        val host: String,
        val mirroredPlaylists: Int,
        val hasDownloadOwnership: Boolean,
        val hasLibrarySelection: Boolean,
    )

    suspend fun findCandidates(currentKey: String, allKeys: Iterable<String>): List<Candidate> {
        val serverName = ServerKeys.serverName(currentKey)
        if (serverName.isEmpty()) return emptyList()

        /**
         * Excludes the current key; the sorted set drops duplicate keys and fixes the query order.
         */
        val candidateKeys = allKeys
            .filter { it != currentKey && ServerKeys.serverName(it) == serverName }
            .toSortedSet()

        val result = mutableListOf<Candidate>()
        for (key in candidateKeys) {
            var mirrored = 0
            var downloads = false
            var selection = false

            for (store in stores) {
                val count = store.countMatches(key)
                // Zero or negative counts are ignored; only mirrored playlists sum counts, while
                // other capabilities become flags.
                if (count > 0) {
                    when (store.capability()) {
                        Capability.MIRRORED_PLAYLISTS -> mirrored += count
                        Capability.DOWNLOAD_OWNERSHIP -> downloads = true
                        Capability.LIBRARY_SELECTION -> selection = true
                    }
                }
            }

            // Keys with no data in any store are left out.
            if (mirrored != 0 || downloads || selection) {
                result.add(
                    Candidate(
                        serverKey = key,
                        host = ServerKeys.normalizeHost(key),
                        mirroredPlaylists = mirrored,
                        hasDownloadOwnership = downloads,
                        hasLibrarySelection = selection,
                    )
                )
            }
        }

        /**
         * Candidates with the same host keep their key order, since sortedWith is stable.
         */
        return result.sortedWith(CandidateComparator())
    }

    // Syncs every store that has data for `from` but none for `to`; returns how many stores were synced.
    suspend fun countMatchingStores(from: String, to: String): Int {
        // Syncing a key onto itself is skipped and reports zero.
        if (from == to) return 0
        var synced = 0
        for (store in stores) {
            // Each store is queried for both keys, so a target that already has data is not synced
            // over.
            if (store.countMatches(from) > 0 && store.countMatches(to) <= 0) {
                store.sync(from, to)
                synced++
            }
        }
        return synced
    }

    private class CandidateComparator : Comparator<Candidate> {
        override fun compare(a: Candidate, b: Candidate): Int {
            return compareValues(a.host, b.host)
        }
    }
}
