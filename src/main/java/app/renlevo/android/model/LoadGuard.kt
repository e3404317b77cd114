package app.renlevo.android.model

import java.util.concurrent.CancellationException

/**
 * Lade-Logik mit eigenem Zustand für fehlerfreie, aber LEERE Ergebnisse –
 * nie ein scheinbarer Erfolg.
 */
object LoadGuard {

    /**
     * Führt [load] aus: [LoadState.Empty], wenn [isEmpty] das Ergebnis als leer
     * meldet, sonst [LoadState.Loaded]; Fehler ergeben [LoadState.Failed],
     * Abbrüche werden weitergereicht.
     */
    suspend fun <T> loadGuarded(
        isEmpty: (T) -> Boolean,
        load: suspend () -> T,
    ): LoadState<T> = try {
        val v = load()
        if (isEmpty(v)) LoadState.Empty else LoadState.Loaded(v)
    } catch (e: CancellationException) {
        throw e
    } catch (_: Exception) {
        // Any other exception is reduced to Failed, and its cause is not kept.
        LoadState.Failed
    }
}
