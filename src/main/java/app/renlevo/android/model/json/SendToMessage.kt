/*
 * Converts protocol messages to and from JSON bytes. parse decodes the object, reads every known
 * field whatever the type, checks the version, then builds the subclass named by type. Any failure
 * surfaces as a PayloadException carrying an ErrorCode. encode writes v=1, the type and that
 * subclass's fields, and JsonCodec sorts the keys. Unknown keys are ignored on input.
 */
package app.renlevo.android.model.json

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/** A protocol message, encoded as a JSON object with sorted keys. */
sealed class SendToMessage {
    data class Hello(val deviceId: String, val deviceName: String, val kind: String) : SendToMessage()
    data class Challenge(val nonce: String) : SendToMessage()
    data class Transfer(val accounts: List<String>, val payload: String, val proof: String) : SendToMessage()
    data object Accepted : SendToMessage()
    data class Refuse(val refusal: ErrorCode) : SendToMessage()

    companion object {
        fun parse(data: ByteArray): SendToMessage {
            // Bytes that are not JSON, or JSON whose top level is not an object, are MALFORMED.
            val obj = JsonCodec.parseObject(data) ?: throw malformed()
            val type = JsonCodec.asString(obj["type"]) ?: throw malformed()
            // All fields are checked for every type, so a challenge carrying "accounts": 5 still
            // fails as MALFORMED. A field of the wrong type fails before the version is looked at.
            val v = obj.field("v") { parseV(it) }
            val deviceId = obj.field("deviceID") { parseDeviceId(it) }
            val deviceName = obj.field("deviceName") { parseDeviceName(it) }
            val kind = obj.field("kind") { parseKind(it) }
            val nonce = obj.field("nonce") { parseNonce(it) }
            val accounts = obj.field("accounts") { parseAccounts(it) }
            val payload = obj.field("payload") { parsePayload(it) }
            val proof = obj.field("proof") { parseProof(it) }
            val code = obj.field("code") { parseCode(it) }

            // A missing v reads as null and so is reported as VERSION_UNSUPPORTED, like v=2. A
            // quoted "1" never gets here because asLong rejects it above.
            if (v != 1L) throw PayloadException(ErrorCode.VERSION_UNSUPPORTED)

            return when (type) {
                "hello" -> Hello(deviceId ?: throw malformed(), deviceName ?: throw malformed(), kind ?: throw malformed())
                "challenge" -> Challenge(nonce ?: throw malformed())
                "transfer" -> {
                    // An empty accounts array passes; nine entries hit the cap below while eight
                    // pass.
                    val acc = accounts ?: throw malformed()
                    // Cap the number of accounts a message may carry.
                    if (acc.size > 8) throw malformed()
                    Transfer(acc, payload ?: throw malformed(), proof ?: throw malformed())
                }
                "accepted" -> Accepted
                "refuse" -> Refuse(ErrorCode.fromCode(code ?: throw malformed()))
                else -> throw malformed()
            }
        }

        private fun malformed() = PayloadException(ErrorCode.MALFORMED)

        /**
         * Absent and explicit null both give null, which leaves required-ness to the caller. A
         * present value that the parser rejects is MALFORMED.
         */
        private fun <T> JsonObject.field(key: String, parse: (JsonElement) -> T?): T? {
            val value = this[key] ?: return null
            if (value is JsonNull) return null
            return parse(value) ?: throw malformed()
        }

        private fun parseV(v: JsonElement): Long? = JsonCodec.asLong(v)
        private fun parseDeviceId(v: JsonElement): String? = JsonCodec.asString(v)
        private fun parseDeviceName(v: JsonElement): String? = JsonCodec.asString(v)
        private fun parseKind(v: JsonElement): String? = JsonCodec.asString(v)
        private fun parseNonce(v: JsonElement): String? = JsonCodec.asString(v)
        /**
         * A non-array returns null, which field turns into MALFORMED; a non-string element throws
         * at once.
         */
        private fun parseAccounts(v: JsonElement): List<String>? {
            val arr = v as? JsonArray ?: return null
            return arr.map { el ->
                JsonCodec.asString(el) ?: throw malformed()
            }
        }
        private fun parsePayload(v: JsonElement): String? = JsonCodec.asString(v)
        private fun parseProof(v: JsonElement): String? = JsonCodec.asString(v)
        private fun parseCode(v: JsonElement): String? = JsonCodec.asString(v)
    }

    fun encode(): ByteArray {
        // The version is written as the integer 1, which parse reads back through asLong as 1L.
        val fields = mutableMapOf<String, JsonElement>("v" to JsonPrimitive(1))
        when (this) {
            is Hello -> {
                fields["type"] = JsonPrimitive("hello")
                fields["deviceID"] = JsonPrimitive(deviceId)
                fields["deviceName"] = JsonPrimitive(deviceName)
                fields["kind"] = JsonPrimitive(kind)
            }
            is Challenge -> {
                fields["type"] = JsonPrimitive("challenge")
                fields["nonce"] = JsonPrimitive(nonce)
            }
            is Transfer -> {
                fields["type"] = JsonPrimitive("transfer")
                fields["accounts"] = JsonArray(accounts.map { JsonPrimitive(it) })
                fields["payload"] = JsonPrimitive(payload)
                fields["proof"] = JsonPrimitive(proof)
            }
            // Accepted carries only v and type.
            Accepted -> fields["type"] = JsonPrimitive("accepted")
            is Refuse -> {
                fields["type"] = JsonPrimitive("refuse")
                // Refuse sends the code string of its ErrorCode, which parse passes back to
                // ErrorCode.fromCode.
                fields["code"] = JsonPrimitive(refusal.code)
            }
        }
        return JsonCodec.serialize(fields)
    }
}
