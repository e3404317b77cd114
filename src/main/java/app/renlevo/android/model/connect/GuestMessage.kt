/*
 * Turns guest handshake messages into JSON bytes and back. encode writes "v" = 2 and a "type"
 * string plus the fields of that variant, then serializes through JsonCodec. decode checks the
 * size first and parses a JSON object. It reads every known field whatever the type, requires "v"
 * to be 2, and then builds the variant that "type" names. An unknown type or a missing required
 * field raises a malformed error.
 */
package app.renlevo.android.model.connect

import app.renlevo.android.model.json.JsonCodec
import app.renlevo.android.model.json.base64Encode
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonPrimitive

/**
 * Guest handshake messages, encoded as JSON objects (protocol version 2).
 */
sealed class GuestMessage {
    /**
     * The only variant that carries tag and servers; decode rejects it unless all seven fields are
     * present.
     */
    data class GuestHello(
        val tag: String,
        val deviceId: String,
        val deviceName: String,
        val kind: String,
        val name: String,
        val servers: List<String>,
        val nonce: String,
    ) : GuestMessage()

    data class GuestWelcome(val proof: String) : GuestMessage()

    /**
     * Carries the same device fields and nonce as GuestHello, without tag or servers.
     */
    data class GuestChallenge(
        val deviceId: String,
        val deviceName: String,
        val kind: String,
        val name: String,
        val nonce: String,
    ) : GuestMessage()

    data class GuestAuth(val proof: String) : GuestMessage()

    /** A refusal carrying its reason code. */
    data class Refuse(val refusal: RefusalCode) : GuestMessage()

    fun encode(): ByteArray {
        val o = mutableMapOf<String, JsonElement>()
        /**
         * Every variant carries version 2, and decode refuses any other value with
         * VERSION_UNSUPPORTED.
         */
        o["v"] = JsonPrimitive(2)
        when (this) {
            is GuestHello -> {
                o["type"] = JsonPrimitive("guestHello")
                o["tag"] = JsonPrimitive(tag)
                // The key spelling "deviceID" must match the key that decode reads.
                o["deviceID"] = JsonPrimitive(deviceId)
                o["deviceName"] = JsonPrimitive(deviceName)
                o["kind"] = JsonPrimitive(kind)
                o["name"] = JsonPrimitive(name)
                // Servers go out as a JSON array of strings, which is the shape decode's "servers"
                // reader expects.
                o["servers"] = JsonArray(servers.map { JsonPrimitive(it) })
                o["nonce"] = JsonPrimitive(nonce)
            }
            is GuestWelcome -> {
                o["type"] = JsonPrimitive("guestWelcome")
                o["proof"] = JsonPrimitive(proof)
            }
            is GuestChallenge -> {
                o["type"] = JsonPrimitive("guestChallenge")
                o["deviceID"] = JsonPrimitive(deviceId)
                o["deviceName"] = JsonPrimitive(deviceName)
                o["kind"] = JsonPrimitive(kind)
                o["name"] = JsonPrimitive(name)
                o["nonce"] = JsonPrimitive(nonce)
            }
            is GuestAuth -> {
                o["type"] = JsonPrimitive("guestAuth")
                o["proof"] = JsonPrimitive(proof)
            }
            is Refuse -> {
                o["type"] = JsonPrimitive("refuse")
                // Only the numeric-style code is sent; decode maps it back with
                // RefusalCode.fromCode.
                o["code"] = JsonPrimitive(refusal.code)
            }
        }
        return JsonCodec.serialize(o)
    }

    companion object {
        fun decode(bytes: ByteArray): GuestMessage {
            // Input above 262144 bytes (256 KiB) is refused before any parsing.
            if (bytes.size > 262144) throw ProtocolException(RefusalCode.TOO_LARGE)
            val obj = JsonCodec.parseObject(bytes) ?: throw MalformedErrors.malformed()
            val type = JsonCodec.asString(obj["type"]) ?: throw MalformedErrors.malformed()
            // All fields are read here as optional values; which of them are required depends on
            // the type checked below.
            val v = JsonFields.getLong(obj, "v")
            val tag = JsonFields.getString(obj, "tag")
            val deviceId = JsonFields.getString(obj, "deviceID")
            val deviceName = JsonFields.getString(obj, "deviceName")
            val kind = JsonFields.getString(obj, "kind")
            val name = JsonFields.getString(obj, "name")
            // Every element of "servers" must be a string, whatever the message type.
            val servers: List<String>? = JsonFields.getTyped(obj, "servers") { element ->
                (element as? JsonArray)?.map { JsonCodec.asString(it) ?: throw MalformedErrors.malformed() }
            }
            val nonce = JsonFields.getString(obj, "nonce")
            val proof = JsonFields.getString(obj, "proof")
            val code = JsonFields.getString(obj, "code")

            // The version is checked only after the object and its type string parse, so a
            // non-object input or a missing type gives a malformed error, not a version error.
            if (v == null || v != 2L) throw ProtocolException(RefusalCode.VERSION_UNSUPPORTED)

            val msg: GuestMessage? = when (type) {
                "guestHello" -> {
                    // An absent "servers" counts as empty, so a hello without it is still valid; a
                    // list of 9 yields null and ends in the malformed error below.
                    val serverList = servers ?: emptyList()
                    // At most 8 servers are accepted.
                    if (tag == null || deviceId == null || deviceName == null || kind == null ||
                        name == null || nonce == null || serverList.size > 8
                    ) null else GuestHello(tag, deviceId, deviceName, kind, name, serverList, nonce)
                }
                "guestWelcome" -> proof?.let { GuestWelcome(it) }
                "guestChallenge" -> {
                    if (deviceId == null || deviceName == null || kind == null || name == null || nonce == null)
                        null else GuestChallenge(deviceId, deviceName, kind, name, nonce)
                }
                "guestAuth" -> proof?.let { GuestAuth(it) }
                "refuse" -> code?.let { Refuse(RefusalCode.fromCode(it)) }
                else -> null
            }
            // Any unknown type, or any variant missing a required field, ends here.
            return msg ?: throw MalformedErrors.malformed()
        }

        /**
         * Base64-encodes arbitrary bytes, for example the result of encode.
         */
        fun toBase64(bytes: ByteArray): String = base64Encode(bytes)
    }
}
