package app.renlevo.android.model

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.floatOrNull
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray

/**
 * Writes named presets as this app's pretty-printed JSON form and reads them back, either from that JSON
 * form or, failing that, through [EqualizerPresetParser]'s text formats.
 *
 * [parse] takes text the user supplied and may be malformed in any way: a JSON parse failure does not
 * propagate, it falls through to the text parser, and text the parser does not recognise yields
 * [ParseResult.Unrecognised].
 */
object EqualizerPresetCodec {

  sealed interface ParseResult {
    /**
     * Importable. [shelvesAsPeaks] and [droppedFilters] are the counts reported by the text parser;
     * [isAutoEq] is set for every import that went through the text parser.
     */
    data class Imported(
      val preset: CustomEqualizerPreset,
      val shelvesAsPeaks: Int = 0,
      val droppedFilters: Int = 0,
      val isAutoEq: Boolean = false,
    ) : ParseResult
    data class WrongBandCount(val count: Int) : ParseResult
    data object Unrecognised : ParseResult
  }

  /** Render [settings] as a named preset in this app's JSON form. */
  fun serialize(name: String, settings: EqualizerSettings): String {
    val text = buildJsonObject {
      putJsonArray("frequencies") { for (f in settings.frequencies) add(JsonPrimitive(f)) }
      // Gains come from effectiveBandsDb under "gains", the first key parse reads.
      putJsonArray("gains") { for (g in settings.effectiveBandsDb) add(JsonPrimitive(g)) }
      put("name", name)
      put("preampDB", settings.preampDb)
      putJsonArray("qs") { for (q in settings.qs) add(JsonPrimitive(q)) }
      putJsonArray("types") { for (t in settings.types) add(JsonPrimitive(t.token)) }
    }
    return json.encodeToString(JsonObject.serializer(), text)
  }

  /**
   * Parse [text] into an importable preset. Prefers this app's JSON shape when [text] is one, otherwise
   * hands off to [EqualizerPresetParser]. [name] is the fallback / imported name.
   */
  fun parse(text: String, name: String, bandCount: Int = 10): ParseResult {
    val trimmed = text.trim()

    // 1. This app's own JSON — a preset exported from here.
    val obj = if (trimmed.startsWith("{")) {
      try {
        Json.parseToJsonElement(trimmed) as? JsonObject
      } catch (_: Throwable) {
        null
      }
    } else {
      null
    }
    if (obj != null) {
      val gains = (obj["gains"] ?: obj["bandsDb"]).parseFloatArray()
      if (gains != null) {
        // A JSON preset with a usable gains array is never retried as text. A size mismatch ends
        // here, including an empty array.
        if (gains.size != bandCount) return ParseResult.WrongBandCount(gains.size)
        // A non-string or blank name falls back to the name argument.
        val jsonName = (obj["name"] as? JsonPrimitive)?.takeIf { it.isString }?.content?.trim().orEmpty()
        // runCatching is needed because jsonPrimitive throws on an array or object. A non-numeric
        // value also gives null, so preamp becomes 0.
        val jsonPreamp = (obj["preampDB"] ?: obj["preampDb"])?.runCatching { jsonPrimitive.floatOrNull }?.getOrNull()
        val preamp = jsonPreamp ?: 0f
        val presetName = jsonName.ifEmpty { name }
        val freqs = obj["frequencies"].parseFloatArray() ?: EqualizerSettings.bandFrequencies.map { it.toFloat() }
        // Missing or non-numeric qs default to 1.41 for every band.
        val qs = obj["qs"].parseFloatArray() ?: List(bandCount) { 1.41f }
        val types = EqualizerFilterType.fromTokens(obj["types"].parseStringArray(), gains.size)
        val preset = CustomEqualizerPreset(presetName, gains, freqs, qs, preamp, types)
        return ParseResult.Imported(preset)
      }
      // No usable gains array — fall through to the text parser.
    }

    // 2. Text formats recognised and mapped by EqualizerPresetParser.
    val digest = EqualizerPresetParser.parse(trimmed) ?: return ParseResult.Unrecognised
    val parsed = EqualizerPresetParser.map(digest, bandCount)
    val preset = CustomEqualizerPreset(name, parsed.gains, parsed.frequencies, parsed.qs, parsed.preampDb, parsed.types)
    return ParseResult.Imported(preset, parsed.shelvesAsPeaks, parsed.droppedFilters, true)
  }

  /**
   * Clones [preset] under its cleaned-up name, applies it to [currentSettings] and adds the resulting preset
   * to [existing] via [EqualizerPresetHelper.upsertPreset]. Returns null when the name is rejected by
   * [EqualizerPresetHelper.isNotBlank] or no preset can be built from the applied settings.
   */
  fun adopt(
    preset: CustomEqualizerPreset,
    existing: List<CustomEqualizerPreset>,
    currentSettings: EqualizerSettings,
  ): Adopted? {
    if (!EqualizerPresetHelper.isNotBlank(preset.name)) return null
    val cloned = preset.copy(name = EqualizerPresetHelper.trimmed(preset.name))
    // The adopted settings are always enabled, whatever currentSettings held.
    val applied = EqualizerPresetHelper.applyPreset(cloned, currentSettings).copy(enabled = true)
    val adopted = EqualizerPresetHelper.toPreset(cloned.name, applied) ?: return null
    return Adopted(EqualizerPresetHelper.upsertPreset(existing, adopted), applied, adopted)
  }

  data class Adopted(
    val saved: List<CustomEqualizerPreset>,
    val settings: EqualizerSettings,
    val preset: CustomEqualizerPreset,
  )

  private fun JsonElement?.parseFloatArray(): List<Float>? {
    val arr = this as? JsonArray ?: return null
    /**
     * map is inline, so this return leaves parseFloatArray. One non-numeric element makes the
     * whole array null, while an empty array gives an empty list.
     */
    return arr.map { (it as? JsonPrimitive)?.floatOrNull ?: return null }
  }

  private fun JsonElement?.parseStringArray(): List<String>? {
    val arr = this as? JsonArray ?: return null
    return arr.map {
      // One non-string element discards the whole array.
      val p = (it as? JsonPrimitive)?.takeIf { primitive -> primitive.isString } ?: return null
      p.content
    }
  }

  private val json = Json { prettyPrint = true }
}
