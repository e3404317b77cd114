package app.renlevo.android.api.dto

import kotlinx.serialization.KSerializer
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement

// Per-item lenient list: an element that fails to decode as a TrackDto is dropped instead of
// failing the entire payload, and the number of dropped elements is kept for the caller.
internal object ParsedTrackListSerializer : KSerializer<LenientTracks> {
  private val elementListSerializer = ListSerializer(JsonElement.serializer())

  /**
   * Tracks decode with this instance, not the caller's settings, so unknown track keys never cause
   * a drop.
   */
  private val json = Json { ignoreUnknownKeys = true }

  override val descriptor: SerialDescriptor = elementListSerializer.descriptor

  override fun deserialize(decoder: Decoder): LenientTracks {
    val elements = elementListSerializer.deserialize(decoder)
    var dropped = 0
    // Three elements with one invalid give two tracks and dropped = 1.
    val tracks = elements.mapNotNull { element ->
      runCatching { json.decodeFromJsonElement(TrackDto.serializer(), element) }
        .onFailure { dropped++ }
        .getOrNull()
    }
    return LenientTracks(tracks, dropped)
  }

  override fun serialize(encoder: Encoder, value: LenientTracks) {
    // The dropped count is not written; only kept tracks are encoded.
    ListSerializer(TrackDto.serializer()).serialize(encoder, value.tracks)
  }
}
