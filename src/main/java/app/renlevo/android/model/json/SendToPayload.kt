/*
 * Holds a playback queue snapshot and moves it to and from JSON bytes. create builds a bounded
 * payload from local player state, and toBytes writes it with its keys in alphabetical order.
 * parse reads bytes back and throws PayloadException with MALFORMED for any missing or mistyped
 * field. It then runs validate for the range and ID checks.
 */
package app.renlevo.android.model.json

import app.renlevo.android.model.RepeatMode
import kotlin.math.max
import kotlin.math.min
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonPrimitive

// The queue payload. Serialised with its keys in sorted order.
data class SendToPayload(
    val trackIds: List<String>,
    val index: Int,
    val positionMs: Long,
    val shuffle: Boolean,
    val repeatMode: RepeatMode,
    val playing: Boolean,
    val sentAtMs: Long,
) {
    companion object {
        /**
         * Bounds a queue to at most 200 IDs, in order, keeping the
         * focused track inside the window; `index` is clamped to the
         * window and `positionMs` to at least 0. An empty input gives
         * null.
         */
        fun create(
            trackIds: List<String>,
            currentIndex: Int,
            positionMs: Long,
            shuffle: Boolean,
            repeatMode: RepeatMode,
            playing: Boolean,
            sentAtMs: Long,
        ): SendToPayload? {
            if (trackIds.isEmpty()) return null
            // An out-of-range currentIndex is clamped first, so -3 becomes 0, before the window is
            // placed.
            val ci = currentIndex.coerceIn(0, trackIds.size - 1)
            // With 500 IDs and ci 450, start is min(450, 300) = 300, end is 500 and the index
            // becomes 150. With 150 IDs, size - 200 is negative, so start is 0.
            val start = max(0, min(ci, trackIds.size - 200))
            val end = min(trackIds.size, start + 200)
            return SendToPayload(
                trackIds.subList(start, end).toList(),
                ci - start,
                positionMs.coerceAtLeast(0L),
                shuffle,
                repeatMode,
                playing,
                sentAtMs,
            )
        }

        fun parse(data: ByteArray): SendToPayload {
            val obj = JsonCodec.parseObject(data) ?: throw malformedError()
            // The key is trackIDs, with a capital IDs, matching toBytes.
            val raw = obj["trackIDs"] as? JsonArray ?: throw malformedError()
            val ids = raw.map { JsonCodec.asString(it) ?: throw malformedError() }
            // repeat must equal a RepeatMode name in lowercase; any other string or a missing key
            // fails.
            val repeat = RepeatMode.entries
                .firstOrNull { it.toWireName() == JsonCodec.asString(obj["repeat"]) }
                ?: throw malformedError()
            // Values outside the Int range are refused rather than truncated by toInt.
            val index = JsonCodec.asLong(obj["index"])
                ?.takeIf { it in Int.MIN_VALUE..Int.MAX_VALUE }?.toInt() ?: throw malformedError()
            val position = JsonCodec.asLong(obj["positionMs"]) ?: throw malformedError()
            val shuffle = JsonCodec.asBoolean(obj["shuffle"]) ?: throw malformedError()
            val playing = JsonCodec.asBoolean(obj["playing"]) ?: throw malformedError()
            val sentAt = JsonCodec.asLong(obj["sentAtMs"]) ?: throw malformedError()
            val payload = SendToPayload(ids, index, position, shuffle, repeat, playing, sentAt)
            // Range checks run only after every field has the right type, and both kinds of
            // failure give MALFORMED.
            payload.validate()
            return payload
        }

        private fun malformedError() = PayloadException(ErrorCode.MALFORMED)
    }

    fun toBytes(): ByteArray = JsonCodec.serialize(
        mapOf(
            "index" to JsonPrimitive(index),
            "playing" to JsonPrimitive(playing),
            "positionMs" to JsonPrimitive(positionMs),
            "repeat" to JsonPrimitive(repeatMode.toWireName()),
            "sentAtMs" to JsonPrimitive(sentAtMs),
            "shuffle" to JsonPrimitive(shuffle),
            "trackIDs" to JsonArray(trackIds.map { JsonPrimitive(it) }),
        ),
    )

    fun validate() {
        val ok =
            trackIds.size in 1..200 &&
                index in 0 until trackIds.size &&
                positionMs in 0L..86_400_000L &&
                trackIds.all {
                    it.isNotEmpty() &&
                        it.toByteArray(Charsets.UTF_8).size <= 256 &&
                        !JsonCodec.containsControlCharacters(it)
                }
        if (!ok) throw PayloadException(ErrorCode.MALFORMED)
    }
}
