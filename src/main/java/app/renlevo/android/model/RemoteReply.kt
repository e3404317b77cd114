/*
 * Holds the answer to one remote command, writes it as a JSON object and reads it back leniently.
 * toJson always writes ok, status, action and message, and adds each optional field only when it
 * is set. parse reads the same keys and takes the status from its wire string. exitCodeOf turns a
 * reply string into an exit code.
 */
package app.renlevo.android.model

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.add
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray

/**
 * Answer to one remote command, written to and read back from JSON.
 */
data class RemoteReply(
  val code: ReplyStatus,
  /** The action this answers. */
  val action: String,
  val message: String,
  val name: String? = null,
  val tracks: Int? = null,
  val candidates: List<String> = emptyList(),
  /** The track a query found, if any. */
  val trackId: String? = null,
  val title: String? = null,
  val artist: String? = null,
  /** Favorite state, when the action reports one. */
  val favorite: Boolean? = null,
) {
  val isOk: Boolean get() = code == ReplyStatus.OK

  /** The keys written here must match the ones [parse] reads. */
  fun toJson(): String = buildJsonObject {
    // "ok" mirrors isOk, so parse can still recover OK from it when "status" is missing or
    // unrecognised.
    put("ok", isOk); put("status", code.wire); put("action", action); put("message", message)
    name?.let { put("name", it) }
    tracks?.let { put("tracks", it) }
    // An empty list is left out, and parse maps a missing array back to emptyList, so round-trips
    // agree.
    if (candidates.isNotEmpty()) putJsonArray("candidates") { candidates.forEach { add(it) } }
    trackId?.let { put("trackId", it) }
    title?.let { put("title", it) }
    artist?.let { put("artist", it) }
    favorite?.let { put("favorite", it) }
  }.toString()

  enum class ReplyStatus(val wire: String, val exitCode: Int) {
    OK("ok", 0),
    NOT_FOUND("not-found", 3),
    AMBIGUOUS("ambiguous", 4),
    UNAVAILABLE("unavailable", 5),
  }

  companion object {
    /**
     * Null or unparseable input falls back to UNAVAILABLE's 5, while {"status":"ambiguous"} gives
     * 4.
     */
    fun exitCodeOf(json: String?): Int =
      json?.let(::parse)?.code?.exitCode ?: ReplyStatus.UNAVAILABLE.exitCode

    // Lenient: any malformed input yields null rather than an exception.
    fun parse(json: String): RemoteReply? = runCatching {
      val o = Json.parseToJsonElement(json).jsonObject
      // An unknown wire string makes firstOrNull return null, so the ok flag decides:
      // {"status":"x","ok":true} gives OK, and with no "ok" key it gives UNAVAILABLE.
      val status = o["status"]?.jsonPrimitive?.content
        ?.let { w -> ReplyStatus.entries.firstOrNull { it.wire == w } }
        ?: if (o.bool("ok") == true) ReplyStatus.OK else ReplyStatus.UNAVAILABLE
      RemoteReply(
        code = status,
        action = o.str("action") ?: "",
        message = o.str("message") ?: "",
        name = o.str("name"),
        tracks = o.int("tracks"),
        candidates = (o["candidates"] as? JsonArray)?.map { it.jsonPrimitive.content } ?: emptyList(),
        trackId = o.str("trackId"),
        title = o.str("title"),
        artist = o.str("artist"),
        favorite = o.bool("favorite"),
      )
    }.getOrNull()
  }
}

/**
 * jsonPrimitive throws on an array or object value, which runCatching in parse turns into a null
 * reply.
 */
private fun JsonObject.str(key: String): String? = this[key]?.jsonPrimitive?.content
private fun JsonObject.int(key: String): Int? = this[key]?.jsonPrimitive?.intOrNull
private fun JsonObject.bool(key: String): Boolean? = this[key]?.jsonPrimitive?.booleanOrNull
