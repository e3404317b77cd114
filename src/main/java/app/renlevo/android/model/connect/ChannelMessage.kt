/*
 * Defines the messages a connect channel exchanges and converts them to and from JSON bytes.
 * encode builds a map holding "v", "type" and the variant's fields, then passes it to
 * JsonCodec.serialize. parse reverses this through JsonCodec and JsonFields in a fixed order: size
 * check, object and "type", every known field whatever the type, version, then the branch named by
 * "type". Every failure is thrown as ProtocolException, either built here with a RefusalCode or
 * coming from ErrorFactory.malformed. One key differs from its property name: deviceId travels as
 * "deviceID" in both directions.
 */
package app.renlevo.android.model.connect

import app.renlevo.android.model.json.JsonCodec
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonPrimitive

/**
 * Each subclass has one "type" string. A new subclass needs a branch in encode, where the
 * exhaustive when will not compile without it, and one in parse, where an unlisted type silently
 * falls through to malformed.
 */
sealed class ChannelMessage {
    data class Hello(
        val deviceId: String,
        val deviceName: String,
        val kind: String,
        val nonce: String,
    ) : ChannelMessage()

    data class Challenge(
        val deviceId: String,
        val deviceName: String,
        val kind: String,
        val nonce: String,
    ) : ChannelMessage()

    data class Auth(
        val accounts: List<String>,
        val proof: String,
    ) : ChannelMessage()

    data class Welcome(val proof: String) : ChannelMessage()

    data class Refuse(val refusal: RefusalCode) : ChannelMessage()

    /**
     * On parse, seq must be zero or more; body and mac are taken as any strings, with no further
     * check here.
     */
    data class Sealed(
        val seq: Long,
        val body: String,
        val mac: String,
    ) : ChannelMessage()

    fun encode(): ByteArray {
        /**
         * Every message carries "v" = 1, which is the only version parse accepts.
         */
        val json = mutableMapOf<String, JsonElement>("v" to JsonPrimitive(1))
        when (this) {
            is Hello -> {
                json["type"] = JsonPrimitive("hello")
                json["deviceID"] = JsonPrimitive(deviceId)
                json["deviceName"] = JsonPrimitive(deviceName)
                json["kind"] = JsonPrimitive(kind)
                json["nonce"] = JsonPrimitive(nonce)
            }
            is Challenge -> {
                // Challenge carries the same fields as Hello; only "type" tells them apart.
                json["type"] = JsonPrimitive("challenge")
                json["deviceID"] = JsonPrimitive(deviceId)
                json["deviceName"] = JsonPrimitive(deviceName)
                json["kind"] = JsonPrimitive(kind)
                json["nonce"] = JsonPrimitive(nonce)
            }
            is Auth -> {
                json["type"] = JsonPrimitive("auth")
                json["accounts"] = JsonArray(accounts.map { JsonPrimitive(it) })
                json["proof"] = JsonPrimitive(proof)
            }
            is Welcome -> {
                json["type"] = JsonPrimitive("welcome")
                json["proof"] = JsonPrimitive(proof)
            }
            is Refuse -> {
                json["type"] = JsonPrimitive("refuse")
                // Refusals travel as the code's wire string; parse maps it back through
                // RefusalCode.fromCode.
                json["code"] = JsonPrimitive(refusal.code)
            }
            is Sealed -> {
                json["type"] = JsonPrimitive("sealed")
                // seq is written as a JSON number, which parse reads back with JsonFields.getLong;
                // a string "5" would not come back as a seq.
                json["seq"] = JsonPrimitive(seq)
                json["body"] = JsonPrimitive(body)
                json["mac"] = JsonPrimitive(mac)
            }
        }
        return JsonCodec.serialize(json)
    }

    companion object {
        fun parse(bytes: ByteArray): ChannelMessage {
            // This uses the same 256 KiB bound as frame payloads.
            require(bytes.size <= 262144) { throw ProtocolException(RefusalCode.TOO_LARGE) }
            // Bytes that are not a JSON object, or an object whose "type" is missing or not a
            // string, are malformed before the version is even looked at.
            val dict = JsonCodec.parseObject(bytes) ?: throw ErrorFactory.malformed()
            val type = JsonCodec.asString(dict["type"]) ?: throw ErrorFactory.malformed()
            // All fields are read before the version check. A non-string account entry or a
            // negative seq is therefore reported as malformed even when the version is
            // unsupported.
            val version = JsonFields.getLong(dict, "v")
            val deviceId = JsonFields.getString(dict, "deviceID")
            val deviceName = JsonFields.getString(dict, "deviceName")
            val kind = JsonFields.getString(dict, "kind")
            val nonce = JsonFields.getString(dict, "nonce")
            // getTyped passes the raw element to the lambda. A value that is not an array yields
            // null and counts as missing later, but an array holding any non-string entry throws
            // at once, even for a "hello".
            val accounts = JsonFields.getTyped(dict, "accounts") {
                val arr = it as? JsonArray ?: return@getTyped null
                arr.map { el -> JsonCodec.asString(el) ?: throw ErrorFactory.malformed() }
            }
            val proof = JsonFields.getString(dict, "proof")
            val code = JsonFields.getString(dict, "code")
            // For example, {"v":1,"type":"welcome","proof":"p","seq":-1} throws malformed, because
            // seq is validated for every type, not only "sealed".
            val seq = JsonFields.getLong(dict, "seq")?.also {
                require(it >= 0) { throw ErrorFactory.malformed() }
            }
            val body = JsonFields.getString(dict, "body")
            val mac = JsonFields.getString(dict, "mac")

            // The version is checked after field extraction but before the type dispatch, so an
            // unknown version wins over an unknown type.
            require(version == 1L) { throw ProtocolException(RefusalCode.VERSION_UNSUPPORTED) }

            // Fields that the chosen type does not use are ignored, so a "welcome" with a stray
            // "nonce" still parses. Each field the type does use must be present, or the message
            // is malformed.
            return when (type) {
                "hello" -> Hello(
                    deviceId = deviceId ?: throw ErrorFactory.malformed(),
                    deviceName = deviceName ?: throw ErrorFactory.malformed(),
                    kind = kind ?: throw ErrorFactory.malformed(),
                    nonce = nonce ?: throw ErrorFactory.malformed(),
                )
                "challenge" -> Challenge(
                    deviceId = deviceId ?: throw ErrorFactory.malformed(),
                    deviceName = deviceName ?: throw ErrorFactory.malformed(),
                    kind = kind ?: throw ErrorFactory.malformed(),
                    nonce = nonce ?: throw ErrorFactory.malformed(),
                )
                "auth" -> {
                    // When accounts is missing, the fallback of Int.MAX_VALUE fails this check, so
                    // a missing list and a list of more than 8 both throw malformed.
                    require((accounts?.size ?: Int.MAX_VALUE) <= 8) { throw ErrorFactory.malformed() }
                    // The require above has already run, so by this point accounts is non-null
                    // with at most 8 entries; the elvis here only satisfies the type.
                    Auth(
                        accounts = accounts ?: throw ErrorFactory.malformed(),
                        proof = proof ?: throw ErrorFactory.malformed(),
                    )
                }
                "welcome" -> Welcome(proof = proof ?: throw ErrorFactory.malformed())
                "refuse" -> Refuse(
                    refusal = RefusalCode.fromCode(code ?: throw ErrorFactory.malformed()),
                )
                "sealed" -> Sealed(
                    seq = seq ?: throw ErrorFactory.malformed(),
                    body = body ?: throw ErrorFactory.malformed(),
                    mac = mac ?: throw ErrorFactory.malformed(),
                )
                else -> throw ErrorFactory.malformed()
            }
        }
    }
}
