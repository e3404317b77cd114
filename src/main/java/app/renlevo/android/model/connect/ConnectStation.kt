package app.renlevo.android.model.connect

import app.renlevo.android.model.RadioStation
import java.net.URI
import java.net.URISyntaxException
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

// Station radio de l'état Connect : `id`/`name`/`streamUrl` requis, `coverArt` optionnel.
data class ConnectStation(
    val id: String,
    val name: String,
    val streamUrl: String,
    val coverArt: String?,
) {
    // Une station de l'état est valide ssi id/cover bien formés, nom non vide d'au plus
    // 512 octets UTF-8 et URL http/https d'au plus 4096 octets UTF-8.
    val isValid: Boolean
        get() =
            ConnectQueueItem.isValidId(id) &&
                name.isNotEmpty() &&
                name.toByteArray().size <= 512 &&
                streamUrl.toByteArray().size <= 4096 &&
                isHttpUrl(streamUrl) &&
                (this.coverArt == null || ConnectQueueItem.isValidId(this.coverArt))

    // Projection vers le modèle de l'appli.
    val toRadioStation: RadioStation
        get() = RadioStation(id, name, streamUrl, coverArtId = coverArt)

    // Clés triées ; `coverArt` seulement si présent.
    val toJson: JsonObject
        get() {
            // A sorted map fixes the key order, so the same station always serializes to the same
            // JSON text.
            val map = sortedMapOf<String, JsonElement>(
                "id" to JsonPrimitive(id),
                "name" to JsonPrimitive(name),
                "streamUrl" to JsonPrimitive(streamUrl),
            )
            coverArt?.let { map["coverArt"] = JsonPrimitive(it) }
            return JsonObject(map)
        }

    companion object {
        // Projection d'un `RadioStation` vers l'état : une couverture vide devient `null`, et
        // une station hors des contraintes de l'état (id/cover invalides, URL non-http(s),
        // chaînes surdimensionnées) donne `null`.
        fun fromStation(station: RadioStation): ConnectStation? {
            // An empty cover id is treated as absent, so it does not make `isValid` fail.
            val cover = station.coverArtId?.takeIf { it.isNotEmpty() }
            return ConnectStation(station.id, station.name, station.streamUrl, cover).takeIf { it.isValid }
        }

        // "http"/"https" schéma + hôte non vide ; faute d'hôte analysé, l'hôte est lu
        // depuis l'autorité brute.
        private fun isHttpUrl(s: String): Boolean {
            val uri = try {
                URI(s)
            } catch (_: URISyntaxException) {
                return false
            }
            val scheme = uri.scheme?.lowercase() ?: return false
            if (scheme != "http" && scheme != "https") return false
            // `URI.host` is null when the authority does not parse as a server host, for example
            // "my_host". The raw authority is then used: user info up to the last '@' and the port
            // after ':' are dropped, so "u@my_host:80" gives "my_host".
            val host = uri.host ?: uri.rawAuthority?.substringAfterLast('@')?.substringBefore(':')
            return !host.isNullOrEmpty()
        }

        // `null` si incomplète/mal typée. `coverArt` accepte absent OU `null`.
        fun fromJson(element: JsonElement): ConnectStation? {
            // The result is not checked against `isValid`. A present field of the wrong type
            // throws from `getString` instead of returning null.
            val obj = element as? JsonObject ?: return null
            return with(JsonFields) {
                val id = obj.getString("id") ?: return null
                val name = obj.getString("name") ?: return null
                val streamUrl = obj.getString("streamUrl") ?: return null
                ConnectStation(id = id, name = name, streamUrl = streamUrl, coverArt = obj.getString("coverArt"))
            }
        }
    }
}
