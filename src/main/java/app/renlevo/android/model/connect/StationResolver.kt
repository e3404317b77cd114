package app.renlevo.android.model.connect

import app.renlevo.android.model.RadioStation
import java.util.concurrent.CancellationException

// Règles de résolution de la station radio désignée par l'état Connect.
object StationResolver {
    // Station à afficher pour `state` : `null` si pas en radio ; sans id valide, `current` tel
    // quel ; `current` s'il porte déjà cet id (préserve la référence), sinon la RadioStation de
    // même id dans `stations` (ou `null` si absente).
    fun resolve(
        state: ConnectState?,
        current: RadioStation?,
        stations: List<RadioStation>,
    ): RadioStation? {
        if (state == null || !state.radio) return null
        // With no valid id, `current` is returned unchanged, even when it is null.
        val stationId = state.validStationId ?: return current // current à conserver → réutilisé tel quel
        // This returns the caller's own instance even when `stations` holds an entry with the same
        // id.
        if (current != null && current.id == stationId) return current
        return stations.find { it.id == stationId }
    }

    // `true` UNIQUEMENT si `state` est en radio sur un id valide DIFFÉRENT de celui de `current`.
    // Id absent/invalide → `false`.
    fun isStationChanged(
        state: ConnectState?,
        current: RadioStation?,
    ): Boolean {
        if (state == null || !state.radio) return false
        val stationId = state.validStationId ?: return false
        // A null `current` with a valid id counts as a change.
        return current?.id != stationId
    }

    // Interroge d'abord `loader` (erreur → liste vide) et ne se rabat sur `fallbackLoader` que si
    // l'id recherché n'y figure pas. Si `fallbackLoader` échoue, rend la liste de `loader` si
    // elle n'est pas vide, sinon `null`. L'annulation est propagée.
    suspend fun fetchStations(
        stationId: String,
        loader: () -> List<RadioStation>,
        fallbackLoader: (suspend () -> List<RadioStation>)?,
    ): List<RadioStation>? {
        val indexed = try {
            loader()
        } catch (_: Throwable) {
            emptyList()
        }
        if (indexed.any { it.id == stationId }) return indexed
        return try {
            // With no `fallbackLoader`, the `loader` list is returned as is, even when empty.
            fallbackLoader?.invoke() ?: indexed
        } catch (c: CancellationException) {
            throw c
        } catch (_: Exception) {
            // Repli sur la liste de `loader`, si elle n'est pas vide.
            indexed.takeIf { it.isNotEmpty() }
        }
    }
}
