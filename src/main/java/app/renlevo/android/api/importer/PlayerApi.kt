package app.renlevo.android.api.importer

import app.renlevo.android.api.librarydoctor.NavidromeUrls
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

object PlayerApi {

private val json = Json { ignoreUnknownKeys = true }

fun buildListRequest(baseUrl: String, jwt: String): Request? {
val url = NavidromeUrls.buildUrl(baseUrl, "api", "player") ?: return null
return Request.Builder()
.url(url)
.header("X-ND-Authorization", "Bearer $jwt")
.build()
}

fun buildUpdateRequest(
baseUrl: String,
id: String,
body: String,
jwt: String,
): Request? {
val url = NavidromeUrls.buildUrl(baseUrl, "api", "player", id) ?: return null
return Request.Builder()
.url(url)
.put(body.toRequestBody("application/json".toMediaType()))
.header("X-ND-Authorization", "Bearer $jwt")
.build()
}

/**
 * Parse the list body. Every row is an object carrying an `id`; rows without
 * a non-empty string one are skipped, non-objects make the whole array null.
 */
fun parsePlayers(body: String): List<NavidromePlayerRow>? {
val array = try {
json.parseToJsonElement(body) as? JsonArray
} catch (_: Exception) {
null
} ?: return null
// A single non-object element rejects the whole array instead of being skipped, so an unexpected
// shape reads as unparseable.
if (array.any { it !is JsonObject }) return null

return array.mapNotNull { element ->
val obj = element as JsonObject
val id = (obj["id"] as? JsonPrimitive)?.takeIf { it.isString }?.content
if (id.isNullOrEmpty()) return@mapNotNull null
// A missing, null or string-typed scrobbleEnabled counts as true, so such a row stays a candidate
// for disabling.
NavidromePlayerRow(
id = id,
client = (obj["client"] as? JsonPrimitive)?.takeIf { it.isString }?.content.orEmpty(),
userName = (obj["userName"] as? JsonPrimitive)?.takeIf { it.isString }?.content.orEmpty(),
scrobbleEnabled = (obj["scrobbleEnabled"] as? JsonPrimitive)
?.takeIf { !it.isString }
?.booleanOrNull ?: true,
json = obj,
)
}
}

/**
 * Match the user's Subsonic username and Navicat's client name against the
 * player rows. A different username on another player must NOT trigger an
 * update, and an already-false row is not updated again.
 */
fun findPlayerIds(
players: List<NavidromePlayerRow>,
subsonicUsername: String,
navicatClient: String,
): ImportStatus {
val matching = players.filter {
// Client must match exactly; the username match ignores case.
it.client == navicatClient &&
it.userName.equals(subsonicUsername, ignoreCase = true)
}
// No matching row means no player for this client and user exists yet.
if (matching.isEmpty()) return ImportStatus.Missing
val enabled = matching.filter { it.scrobbleEnabled }.map { it.id }
// Every matching row is already false, so no update is needed.
if (enabled.isEmpty()) return ImportStatus.Ready
return ImportStatus.Disable(enabled)
}

/**
 * Render the update body: the original JSON with scrobbleEnabled set to
 * false and apiKey removed, every other property untouched.
 */
fun toUpdateJson(player: NavidromePlayerRow): String {
val patched = player.json.toMutableMap()
patched["scrobbleEnabled"] = JsonPrimitive(false)
// The PUT body never carries apiKey, even when the list response had one.
patched.remove("apiKey")
return JsonObject(patched).toString()
}
}
