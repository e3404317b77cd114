package app.renlevo.android.model

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/** A track's flat fields (as --current-track prints them) as one JSON object line, in their order. */
object TrackMetadataEncoder {
    fun toJson(fields: Map<String, String>): String =
        JsonObject(fields.mapValues { JsonPrimitive(it.value) }).toString()
}
