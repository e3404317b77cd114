package app.renlevo.android.api.importer

import kotlinx.serialization.json.JsonObject

/** One scrobbling device registered on the server. */
data class NavidromePlayerRow(
val id: String,
val client: String,
val userName: String,
val scrobbleEnabled: Boolean,
/** The full JSON object as received, kept verbatim for the update body. */
val json: JsonObject,
)
