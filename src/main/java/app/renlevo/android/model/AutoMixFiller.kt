package app.renlevo.android.model

import java.io.InterruptedIOException
import java.net.ConnectException
import java.net.NoRouteToHostException
import java.net.PortUnreachableException
import java.net.UnknownHostException
import java.util.concurrent.CancellationException

/**
 * Marche de remplissage d'un anchor AutoMix : les sources sont essayées dans l'ordre donné et la
 * marche s'arrête au premier lot contenant des titres frais.
 *
 * Un échec de source est journalisé et la marche passe à la source suivante ; si au moins une
 * source a échoué sans qu'aucun titre frais ne soit trouvé, l'issue est [FillState.Failed]
 * (à réessayer), sinon [FillState.Empty]. Une panne réseau détectée limite la suite de la marche
 * à la source téléchargée.
 */
object AutoMixFiller {

    /**
     * Vrai si l'erreur ou l'une de ses causes (8 niveaux au plus) est une panne de connectivité.
     */
    fun isConnectivityFailure(error: Throwable): Boolean {
        var cursor: Throwable? = error
        var depth = 0
        // The depth cap of 8 keeps the walk bounded even when a cause chain loops back on itself.
        while (cursor != null && depth < 8) {
            // SocketTimeoutException is an InterruptedIOException, so timeouts also count as
            // connectivity failures.
            if (cursor is UnknownHostException || cursor is ConnectException ||
                cursor is NoRouteToHostException || cursor is PortUnreachableException ||
                cursor is InterruptedIOException) return true
            cursor = cursor.cause
            depth++
        }
        return false
    }

    suspend fun fillAnchor(
        anchor: String,
        sources: List<SeedSource>,
        seeds: SeedLoaders,
        excludedIds: () -> Set<String>,
        limit: Int = 10,
        isAutoMixEnabled: () -> Boolean,
        logger: (String) -> Unit,
        isNetworkFailure: (Throwable) -> Boolean = ::isConnectivityFailure,
        transformDownloaded: (List<Track>) -> List<Track> = { it.shuffled() },
        snoozeFilter: SnoozeFilter = SessionHolder.empty
    ): AutoMixFillOutcome {
        var attempts = 0
        var hadFailure = false
        var networkDown = false // panne réseau confirmée → plus d'appel réseau pendant ce remplissage
        for (source in sources) {
            // The downloaded source needs no network, so it is still tried after a network
            // failure.
            if (networkDown && source != SeedSource.Downloaded) continue // seule la source téléchargée reste essayée
            // Source sans chargeur disponible : sautée sans compter de tentative.
            val call: (suspend () -> List<Track>)? = when (source) {
                SeedSource.Downloaded -> seeds.downloaded?.let { { transformDownloaded(it()) } }
                is SeedSource.SimilarService -> seeds.similarService?.let { { it(source.artist, source.title) } }
                is SeedSource.ServerSimilar -> seeds.serverSimilar?.let { { it(source.seedId) } }
                is SeedSource.ServerTopSongs -> seeds.serverTopSongs?.let { { it(source.artist) } }
                is SeedSource.RandomInGenre -> seeds.random?.let { { it(source.genre) } }
                SeedSource.Random -> seeds.random?.let { { it("") } }
            }
            // A source with no loader is skipped and does not add to attempts.
            if (call == null) continue
            attempts += 1
            try {
                val tracks = call()
                // Checked after the call returns, because AutoMix may have been turned off while
                // it ran; the loaded tracks are then dropped.
                if (!isAutoMixEnabled()) {
                    logger("[AUTOMIX_FILL] abandoned anchor=$anchor attempt=$attempts: AutoMix turned off")
                    return AutoMixFillOutcome(FillState.Abandoned, emptyList())
                }
                // Retire les titres snoozés puis les ids exclus, au plus [limit] titres.
                val fresh = DistinctTrackPicker.pickDistinct(snoozeFilter.filterSnoozed(tracks), excludedIds(), limit)
                logger("[AUTOMIX_FILL] attempt=$attempts anchor=$anchor source=${source.key()} result=${tracks.size} fresh=${fresh.size}")
                // A batch with no fresh tracks is not a failure; the loop moves on to the next
                // source.
                if (fresh.isNotEmpty()) {
                    logger("[AUTOMIX_FILL] done anchor=$anchor source=${source.key()} count=${fresh.size} attempts=$attempts")
                    return AutoMixFillOutcome(FillState.Filled(source.key()), fresh)
                }
            } catch (error: CancellationException) {
                // This catch must stay above the generic one: CancellationException is an
                // Exception, so otherwise cancelling the coroutine would be logged as a source
                // failure and the loop would go on.
                throw error
            } catch (error: Exception) {
                hadFailure = true
                logger("[AUTOMIX_FILL] attempt=$attempts anchor=$anchor source=${source.key()} error=${error.message ?: error.javaClass.simpleName}")
                if (isNetworkFailure(error)) {
                    networkDown = true
                    logger("[AUTOMIX_FILL] network unreachable anchor=$anchor: skipping the remaining network attempts")
                }
                // Abandoned takes precedence over recording this failure.
                if (!isAutoMixEnabled()) { // turned off mid-call
                    logger("[AUTOMIX_FILL] abandoned anchor=$anchor attempt=$attempts: AutoMix turned off")
                    return AutoMixFillOutcome(FillState.Abandoned, emptyList())
                }
            }
        }
        // One failed source makes the result Failed even if every other source returned nothing.
        val verdict = if (hadFailure) "failed, will retry" else "empty"
        logger("[AUTOMIX_FILL] nothing anchor=$anchor attempts=$attempts verdict=$verdict")
        return AutoMixFillOutcome(if (hadFailure) FillState.Failed else FillState.Empty, emptyList())
    }
}
