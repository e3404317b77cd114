/*
 * Decodes a string list from JSON of several shapes by reading the raw element, while encoding
 * writes a plain string array through the list delegate.
 */
package app.renlevo.android.api.dto

import kotlinx.serialization.KSerializer
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonDecoder
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonPrimitive

/**
 * A list of names that servers send as ["a", "b"], as [{"name": "a"}], or as one bare "a".
 * Entries without a usable name are skipped; null decodes to an empty list.
 */
object LenientStringListSerializer : KSerializer<List<String>> {
    private val delegate = ListSerializer(String.serializer())
    /**
     * The descriptor is the plain list's, so the type reports itself as an ordinary string list.
     */
    override val descriptor: SerialDescriptor = delegate.descriptor

    override fun deserialize(decoder: Decoder): List<String> {
        // Non-JSON decoders have no element to inspect and fall back to strict list decoding.
        val element = (decoder as? JsonDecoder)?.decodeJsonElement() ?: return delegate.deserialize(decoder)
        return when (element) {
            is JsonArray -> element.mapNotNull(::nameOf)
            JsonNull -> emptyList()
            else -> listOfNotNull(nameOf(element))
        }
    }

    /**
     * A primitive gives its content, which is null for JSON null. An object gives its "name", or
     * else its "value", when that is a primitive, and null otherwise. Nested arrays give null, so
     * [{"value":"x"}, ["y"]] decodes to ["x"].
     */
    private fun nameOf(element: JsonElement): String? = when (element) {
        is JsonPrimitive -> element.contentOrNull
        is JsonObject -> (element["name"] ?: element["value"])?.let { runCatching { it.jsonPrimitive.contentOrNull }.getOrNull() }
        else -> null
    }

    override fun serialize(encoder: Encoder, value: List<String>) = delegate.serialize(encoder, value)
}
