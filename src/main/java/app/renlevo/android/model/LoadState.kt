package app.renlevo.android.model

/**
 * Ergebnis eines Ladevorgangs — fehlerfrei aber LEER bleibt ein
 * eigener Zustand, nie ein scheinbarer Erfolg.
 */
sealed interface LoadState<out T> {
    /**
     * loadGuarded never returns Loading; only callers set this state.
     */
    data object Loading : LoadState<Nothing>
    data class Loaded<T>(val value: T) : LoadState<T>
    data object Empty : LoadState<Nothing>
    data object Failed : LoadState<Nothing>
}
