/*
 * Converts Connect session messages between the sealed ConnectMessage variants and JSON bytes in
 * both directions. encode fills an ordered field map. It stamps the version and a type tag, adds
 * the variant's own fields and hands the map to JsonCodec. putState supplies the fields that State
 * and Delta share. parse reads every known field up front, checks the version, then picks a
 * variant by `type` and, for commands, by `action`. Mark and Radio travel as `type:"command"` with
 * their own action names, so the command branch checks for them before it matches ordinary
 * playback actions.
 */
package app.renlevo.android.model.connect

import app.renlevo.android.model.RepeatMode
import app.renlevo.android.model.json.JsonCodec
import app.renlevo.android.model.json.PayloadException
import app.renlevo.android.model.json.SendToPayload
import app.renlevo.android.model.json.base64Encode
import app.renlevo.android.model.json.toWireName
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonPrimitive

/**
 * The single wire message of the Connect session. Pure data in → bytes / message out.
 * The sender stamps `v = 1` and `type` and omits absent fields.
 *
 * **Asymmetric parsing.** [parse] is for inbound bytes. A command whose `action` is *not* a known
 * v1 action makes [parse] throw the typed [UnsupportedCommandException] carrying the command's `id`.
 */
sealed class ConnectMessage {

    /** Whole authoritative state (`type:"state"`); always carries the queue. */
    data class State(val state: ConnectState) : ConnectMessage() {
        /**
         * Prints as `State(state=...)`.
         */
        override fun toString(): String = "State(state=$state)"
    }

    /** Delta state (`type:"delta"`); the queue field may be absent. */
    data class Delta(val state: ConnectState) : ConnectMessage()

    /** Command (`type:"command"`) carrying a playback [action]. */
    data class Command(val id: Int, val action: PlaybackAction, val queueRev: Int?) : ConnectMessage()

    /** Rating/star update of an item (`type:"command", action:"mark"`, no queue revision). */
    data class Mark(val id: Int, val mark: ItemMark) : ConnectMessage()

    /** Live-station start (`type:"command", action:"playRadio"`, no queue revision). */
    data class Radio(val id: Int, val station: ConnectStation) : ConnectMessage()

    /** Ack of a command id (`type:"ack"`). */
    data class Ack(val id: Int) : ConnectMessage()

    /** Error reply (`type:"error"`). */
    data class Error(val id: Int, val code: ErrorCode) : ConnectMessage()

    /** Keepalive (`type:"ping"`) carrying [t]. */
    data class Ping(val t: Long) : ConnectMessage()

    /** Keepalive reply (`type:"pong"`) carrying [t]. */
    data class Pong(val t: Long) : ConnectMessage()

    /** Peer asks for a fresh full state (`type:"resync"`, no body). */
    data object Resync : ConnectMessage()

    /** Graceful close (`type:"bye"`) with a [reason]. */
    data class Bye(val reason: String) : ConnectMessage()

    /** Encodes this message to JSON bytes. */
    fun encode(): ByteArray {
        /**
         * The keys become the JSON object's fields. Each branch below adds only the keys its
         * variant owns, so an absent optional value produces no key at all.
         */
        val out = mutableMapOf<String, JsonElement>()
        /**
         * Every variant carries v = 1, which parse insists on. A message produced here is
         * therefore never refused as an unsupported version by this parser.
         */
        out["v"] = JsonPrimitive(1)
        when (this) {
            is State -> { out["type"] = JsonPrimitive("state"); putState(out, state) }
            is Delta -> { out["type"] = JsonPrimitive("delta"); putState(out, state.empty()) }
            is Command -> {
                // Command, Mark and Radio all use this type tag. On the way back in, parse tells
                // them apart only by the action string.
                out["type"] = JsonPrimitive("command")
                out["id"] = JsonPrimitive(id)
                out["action"] = JsonPrimitive(action.name)
                // A null queueRev leaves the key out. parse then reads it as null and passes it
                // through to the Command it builds.
                if (queueRev != null) out["queueRev"] = JsonPrimitive(queueRev)
                // Each action writes only its own argument keys, under the same names parse reads
                // back; for example, Seek(5000) adds positionMs:5000 next to action. QueueMove
                // writes its source positions under "indices", the same key QueueRemove uses, and
                // parse reads both from there.
                when (val a = action) {
                    is PlaybackAction.Seek -> out["positionMs"] = JsonPrimitive(a.positionMs)
                    is PlaybackAction.Jump -> out["index"] = JsonPrimitive(a.index)
                    is PlaybackAction.Volume -> out["volume"] = JsonPrimitive(a.volume)
                    is PlaybackAction.Shuffle -> out["on"] = JsonPrimitive(a.on)
                    is PlaybackAction.SetRepeat -> out["repeat"] = JsonPrimitive(a.mode.toWireName())
                    is PlaybackAction.QueueInsert -> { out["ids"] = JsonArray(a.ids.map { JsonPrimitive(it) }); out["next"] = JsonPrimitive(a.next) }
                    is PlaybackAction.QueueRemove -> out["indices"] = JsonArray(a.indices.map { JsonPrimitive(it) })
                    is PlaybackAction.QueueMove -> { out["indices"] = JsonArray(a.from.map { JsonPrimitive(it) }); out["to"] = JsonPrimitive(a.to) }
                    is PlaybackAction.Transfer -> out["payload"] = JsonPrimitive(base64Encode(a.payload.toBytes()))
                    else -> Unit // play/pause/toggle/stop/next/previous carry no extra
                }
            }
            is Mark -> {
                // A mark carries no queueRev. rating and starred are written only when set, so a
                // mark that only stars an item has no rating key.
                out["type"] = JsonPrimitive("command")
                out["id"] = JsonPrimitive(id)
                out["action"] = JsonPrimitive("mark")
                out["item"] = JsonPrimitive(mark.itemId)
                mark.rating?.let { out["rating"] = JsonPrimitive(it) }
                mark.starred?.let { out["starred"] = JsonPrimitive(it) }
            }
            is Radio -> {
                // The station is written as its toJson form. parse accepts it back only when the
                // parsed ConnectStation reports isValid.
                out["type"] = JsonPrimitive("command")
                out["id"] = JsonPrimitive(id)
                out["action"] = JsonPrimitive("playRadio")
                out["station"] = station.toJson
            }
            is Ack -> { out["type"] = JsonPrimitive("ack"); out["id"] = JsonPrimitive(id) }
            is Error -> { out["type"] = JsonPrimitive("error"); out["id"] = JsonPrimitive(id); out["code"] = JsonPrimitive(code.code) }
            is Ping -> { out["type"] = JsonPrimitive("ping"); out["t"] = JsonPrimitive(t) }
            is Pong -> { out["type"] = JsonPrimitive("pong"); out["t"] = JsonPrimitive(t) }
            // Resync is an object, so it is matched by equality and carries nothing besides v and
            // type.
            Resync -> out["type"] = JsonPrimitive("resync")
            is Bye -> { out["type"] = JsonPrimitive("bye"); out["reason"] = JsonPrimitive(reason) }
        }
        /**
         * All serialization is delegated to JsonCodec, and no framing is added around the bytes.
         */
        return JsonCodec.serialize(out)
    }

    /**
     * Writes the fields that buildState reads back. status and repeat use their wire names, which
     * parse matches through PlaybackState.fromWire and RepeatMode.toWireName.
     */
    private fun putState(out: MutableMap<String, JsonElement>, s: ConnectState) {
        out["status"] = JsonPrimitive(s.status.wire)
        out["positionMs"] = JsonPrimitive(s.positionMs)
        out["durationMs"] = JsonPrimitive(s.durationMs)
        out["index"] = JsonPrimitive(s.index)
        out["shuffle"] = JsonPrimitive(s.shuffle)
        out["repeat"] = JsonPrimitive(s.repeatMode.toWireName())
        out["volume"] = JsonPrimitive(s.volume)
        out["radio"] = JsonPrimitive(s.radio)
        // queueRev is always written, for a delta too, because buildState rejects any state
        // without it.
        out["queueRev"] = JsonPrimitive(s.queueRev)
        // `queue` is written only when non-null. This lets a delta built by `empty` leave it
        // out.
        s.queue?.let { q -> out["queue"] = JsonArray(q.map { it.toJson() }) }
        // sentAtMs is always written. If an incoming state omits it, buildState reads it as 0.
        out["sentAtMs"] = JsonPrimitive(s.sentAtMs)
        // The optional marker and station fields are written only when non-null, which matches
        // their nullable handling in buildState.
        s.rating?.let { out["rating"] = JsonPrimitive(it) }
        s.starred?.let { out["starred"] = JsonPrimitive(it) }
        s.stationId?.let { out["stationId"] = JsonPrimitive(it) }
        s.stationName?.let { out["stationName"] = JsonPrimitive(it) }
    }

    companion object {
        /**
         * Parses a message from JSON bytes. Throws the malformed error if the message is malformed,
         * has an unknown `type` or misses required fields.
         *
         * @throws ProtocolException when `v != 1`.
         * @throws UnsupportedCommandException for an unknown command `action`, carrying its `id`.
         */
        fun parse(bytes: ByteArray): ConnectMessage {
            // A body that is not a JSON object gives null here and is rejected as malformed before
            // any field is looked at.
            val obj = JsonCodec.parseObject(bytes)
            if (obj == null) throw ErrorFactory.malformed()
            // The type is checked before the version. A message without a string `type` is
            // reported as malformed even when its v is also wrong.
            val type = JsonCodec.asString(obj["type"]) ?: throw ErrorFactory.malformed()

            // Every field is read once, whatever the type. Each branch below treats a null here as
            // missing and checks only the fields it needs.
            val version = JsonFields.getLong(obj, "v")
            val status = JsonFields.getString(obj, "status")
            val positionMs = JsonFields.getLong(obj, "positionMs")
            val durationMs = JsonFields.getLong(obj, "durationMs")
            val index = JsonFields.getInt(obj, "index")
            val shuffle = JsonFields.getBoolean(obj, "shuffle")
            val repeatRaw = JsonFields.getString(obj, "repeat")
            val volume = JsonFields.getInt(obj, "volume")
            val radio = JsonFields.getBoolean(obj, "radio")
            val queueRev = JsonFields.getInt(obj, "queueRev")
            // List and station values are converted by the private helpers below, which can
            // themselves throw the malformed error on a bad element.
            val queue = JsonFields.getTyped(obj, "queue") { parseItems(it) }
            val sentAtMs = JsonFields.getLong(obj, "sentAtMs")
            val id = JsonFields.getInt(obj, "id")
            val action = JsonFields.getString(obj, "action")
            val on = JsonFields.getBoolean(obj, "on")
            val ids = JsonFields.getTyped(obj, "ids") { parseStringList(it) }
            val next = JsonFields.getBoolean(obj, "next")
            val indices = JsonFields.getTyped(obj, "indices") { parseIntList(it) }
            val to = JsonFields.getInt(obj, "to")
            val payload = JsonFields.getString(obj, "payload")
            val code = JsonFields.getString(obj, "code")
            val t = JsonFields.getLong(obj, "t")
            val reason = JsonFields.getString(obj, "reason")
            // rating is read as a Long and range-checked later, in both the mark branch and
            // buildState.
            val rating = JsonFields.getLong(obj, "rating")
            val starred = JsonFields.getBoolean(obj, "starred")
            val item = JsonFields.getString(obj, "item")
            val station = JsonFields.getTyped(obj, "station") { parseStation(it) }
            val stationId = JsonFields.getString(obj, "stationId")
            val stationName = JsonFields.getString(obj, "stationName")

            // A missing v is null, so it is refused with VERSION_UNSUPPORTED rather than as
            // malformed, just as v = 2 would be.
            if (version != 1L) {
                throw ProtocolException(RefusalCode.VERSION_UNSUPPORTED)
            }

            // Each branch yields null when a required field is missing or out of range, and the
            // single check at the end turns that null into the malformed error. A command needs
            // both id and action. Its playback arguments are bounded: seek to 0..86_400_000,
            // volume to 0..100, queueInsert to 1..200 valid ids plus `next`, and indices and
            // targets must be non-negative. A mark with rating 7 has its rating dropped to null
            // while the raw rating is non-null, so the mark is rejected.
            val result: ConnectMessage? = when (type) {
                "state" -> State(buildState(status, positionMs, durationMs, index, shuffle, repeatRaw, volume, radio, queueRev, queue, sentAtMs, rating, starred, stationId, stationName, requireQueue = true))
                "delta" -> Delta(buildState(status, positionMs, durationMs, index, shuffle, repeatRaw, volume, radio, queueRev, queue, sentAtMs, rating, starred, stationId, stationName, requireQueue = false))
                "command" -> if (id == null || action == null) null else when (action) {
                    // `rating` must be in 0..5; an out-of-range value rejects the mark.
                    "mark" -> item?.let { ItemMark(it, rating?.takeIf { r -> r in 0L..5L }?.toInt(), starred) }
                        ?.takeIf { mark -> mark.isValid && (rating == null || mark.rating != null) }
                        ?.let { mark -> Mark(id, mark) }
                    // `station` must be valid; an invalid one rejects the command.
                    "playRadio" -> station?.takeIf { it.isValid }?.let { Radio(id, it) }
                    else -> when (action) {
                        "play" -> PlaybackAction.Play
                        "pause" -> PlaybackAction.Pause
                        "toggle" -> PlaybackAction.Toggle
                        "stop" -> PlaybackAction.Stop
                        "next" -> PlaybackAction.Next
                        "previous" -> PlaybackAction.Previous
                        "seek" -> positionMs?.takeIf { it in 0L..86_400_000L }?.let { PlaybackAction.Seek(it) }
                        "volume" -> volume?.takeIf { it in 0..100 }?.let { PlaybackAction.Volume(it) }
                        "shuffle" -> on?.let { PlaybackAction.Shuffle(it) }
                        "repeat" -> RepeatMode.entries.find { it.toWireName() == repeatRaw }?.let { PlaybackAction.SetRepeat(it) }
                        "queueInsert" -> ids?.takeIf { it.size in 1..200 && it.all { v -> ConnectQueueItem.isValidId(v) } }?.let { list -> next?.let { PlaybackAction.QueueInsert(list, it) } }
                        "queueRemove" -> indices?.takeIf { it.isNotEmpty() && it.all { i -> i >= 0 } }?.let { PlaybackAction.QueueRemove(it) }
                        "queueMove" -> if (indices != null && to != null && indices.isNotEmpty() && indices.all { i -> i >= 0 } && to >= 0) PlaybackAction.QueueMove(indices, to) else null
                        "jump" -> index?.takeIf { it >= 0 }?.let { PlaybackAction.Jump(it) }
                        "transfer" -> payload?.let { p -> JsonCodec.decodeBase64(p) } ?.let { bytes ->
                            try {
                                // A payload that fails base64 decoding gives null and ends as
                                // malformed. A payload that decodes but fails SendToPayload.parse
                                // reaches the catch below.
                                PlaybackAction.Transfer(SendToPayload.parse(bytes)) // invalid → malformed
                            } catch (e: PayloadException) {
                                // PayloadException never escapes parse. Any broken transfer
                                // payload surfaces as the same malformed error as other bad
                                // fields.
                                throw ErrorFactory.malformed()
                            }
                        }
                        else -> throw UnsupportedCommandException(id) // unknown action → typed error
                    }?.let { Command(id, it, queueRev) }
                }
                "ping" -> t?.let { Ping(it) }
                "pong" -> t?.let { Pong(it) }
                "resync" -> Resync
                "bye" -> Bye(reason ?: "")
                "ack" -> id?.let { Ack(it) }
                "error" -> if (id == null || code == null) null else Error(id, ErrorCode.fromCode(code))
                else -> null
            }
            // Example: {"v":1,"type":"command","id":3,"action":"seek","positionMs":-1} fails the
            // seek range, the branch yields null, and this line throws malformed. An unknown
            // action with id 3 would instead have thrown UnsupportedCommandException(3), since
            // that throw happens inside the branch.
            return result ?: throw ErrorFactory.malformed()
        }

        /**
         * A queue value that is not an array gives null, which for a full state makes buildState
         * throw malformed. Each element goes through ConnectQueueItem.fromJson.
         */
        private fun parseItems(element: JsonElement): List<ConnectQueueItem>? =
            (element as? JsonArray)?.map { ConnectQueueItem.fromJson(it) }

        /**
         * Any non-string element fails the whole list with the malformed error; elements are never
         * skipped.
         */
        private fun parseStringList(element: JsonElement): List<String>? =
            (element as? JsonArray)?.map { JsonCodec.asString(it) ?: throw ErrorFactory.malformed() }

        /**
         * Elements are converted with JsonFields.toInt. One that does not convert fails the list
         * with the malformed error.
         */
        private fun parseIntList(element: JsonElement): List<Int>? =
            (element as? JsonArray)?.map { JsonFields.toInt(it) ?: throw ErrorFactory.malformed() }

        /**
         * Whatever fromJson returns is checked for isValid only in the playRadio branch.
         */
        private fun parseStation(element: JsonElement): ConnectStation? = ConnectStation.fromJson(element)

        /** Builds and validates a state; throws the malformed error when a required field is missing or the status/repeat is unknown. */
        private fun buildState(
            status: String?, positionMs: Long?, durationMs: Long?, index: Int?,
            shuffle: Boolean?, repeat: String?, volume: Int?, radio: Boolean?,
            queueRev: Int?, queue: List<ConnectQueueItem>?, sentAtMs: Long?,
            rating: Long?, starred: Boolean?, stationId: String?, stationName: String?,
            requireQueue: Boolean,
        ): ConnectState {
            // A missing or unrecognised status is malformed, for State and Delta alike.
            val st = PlaybackState.fromWire(status) ?: throw ErrorFactory.malformed()
            // The repeat string is compared with the wire name of every RepeatMode entry. No
            // match, including a missing value, is malformed.
            val rep = RepeatMode.entries.find { it.toWireName() == repeat } ?: throw ErrorFactory.malformed()
            // These six fields are required in both a state and a delta. radio, sentAtMs, rating,
            // starred and the station fields are optional.
            if (positionMs == null || durationMs == null || index == null || shuffle == null || volume == null || queueRev == null) {
                throw ErrorFactory.malformed()
            }
            // For a delta, a missing queue is accepted here.
            if (requireQueue && queue == null) throw ErrorFactory.malformed() // a full state must carry its queue
            // For a delta, the queue is set to null even when the message carried one, so a parsed
            // Delta never holds a queue. A missing radio defaults to false, and a missing sentAtMs
            // to 0.
            val s = ConnectState(
                status = st, positionMs = positionMs, durationMs = durationMs, index = index,
                shuffle = shuffle, repeatMode = rep, volume = volume, radio = radio ?: false,
                queueRev = queueRev, queue = if (requireQueue) queue else null, sentAtMs = sentAtMs ?: 0L,
                // `rating` must be in 0..5; an out-of-range value is dropped (not clamped).
                rating = rating?.takeIf { it in 0L..5L }?.toInt(), starred = starred,
                // Live-station description.
                stationId = stationId, stationName = stationName,
            ).let { candidate ->
                candidate.copy(stationId = candidate.stationId, stationName = candidate.stationName)
            }
            // validate runs on the finished state before it is returned, so parsed State and Delta
            // values both pass the same checks.
            s.validate()
            return s
        }
    }
}
