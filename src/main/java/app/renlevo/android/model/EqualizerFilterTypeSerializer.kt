package app.renlevo.android.model

import kotlinx.serialization.KSerializer
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonDecoder
import kotlinx.serialization.json.JsonPrimitive

/**
 * Serializes a list of [EqualizerFilterType] as a plain array of tokens.
 *
 * Decoding never throws: a malformed array, a non-string element or an
 * unrecognized token yields an empty list.
 */
object EqualizerFilterTypeSerializer : KSerializer<List<EqualizerFilterType>> {
    private val listSerializer = ListSerializer(String.serializer())
    /**
     * Reuses the string-list descriptor, so the wire shape is a plain array of token strings.
     */
    override val descriptor: SerialDescriptor = listSerializer.descriptor

    override fun serialize(encoder: Encoder, value: List<EqualizerFilterType>) =
        listSerializer.serialize(encoder, value.map { it.token })

    override fun deserialize(decoder: Decoder): List<EqualizerFilterType> {
        // Work on the JsonElement directly so an unrecognized token or a
        // non-string element yields an empty list instead of an exception.
        if (decoder is JsonDecoder) {
            val arr = decoder.decodeJsonElement() as? JsonArray ?: return emptyList()
            return arr.map { element ->
                val prim = element as? JsonPrimitive ?: return emptyList()
                if (!prim.isString) return emptyList()
                EqualizerFilterType.fromToken(prim.content) ?: return emptyList()
            }
        }
        // Non-JSON decoders: fall back to deserializing the tokens normally.
        return runCatching {
            // The inner return leaves deserialize directly; decode exceptions are caught by
            // runCatching and also yield an empty list.
            listSerializer.deserialize(decoder)
                .map { EqualizerFilterType.fromToken(it) ?: return emptyList() }
        }.getOrElse { emptyList() }
    }
}
