package app.renlevo.android.model.connect

import app.renlevo.android.model.json.JsonCodec
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject

// Extraction typée des champs JSON pour les décodages du modèle Connect, via `JsonCodec`.
// Un champ ABSENT ou `null` rend `null` ; un champ PRÉSENT dont le type ne se convertit pas
// lève l'erreur de décodage malformée.
object JsonFields {
    fun <T> JsonObject.getTyped(
        key: String,
        convert: JsonElement.() -> T?,
    ): T? {
        val field = this[key] ?: return null
        if (field is JsonNull) return null
        // A present, non-null field whose conversion yields null is reported as malformed.
        return field.convert() ?: throw ErrorFactory.malformed()
    }

    fun JsonObject.getString(key: String): String? = getTyped(key) { JsonCodec.asString(this) }

    fun JsonObject.getBoolean(key: String): Boolean? = getTyped(key) { JsonCodec.asBoolean(this) }

    fun JsonObject.getLong(key: String): Long? = getTyped(key) { JsonCodec.asLong(this) }

    fun JsonObject.getInt(key: String): Int? = getTyped(key) { toInt() }

    // Forms called with the object as first argument.
    @JvmName("getStringOf") fun getString(obj: JsonObject, key: String): String? = obj.getString(key)
    @JvmName("getBooleanOf") fun getBoolean(obj: JsonObject, key: String): Boolean? = obj.getBoolean(key)
    @JvmName("getLongOf") fun getLong(obj: JsonObject, key: String): Long? = obj.getLong(key)
    @JvmName("getIntOf") fun getInt(obj: JsonObject, key: String): Int? = obj.getInt(key)
    @JvmName("getTypedOf") fun <T> getTyped(obj: JsonObject, key: String, convert: (JsonElement) -> T?): T? =
        obj.getTyped(key) { convert(this) }
    @JvmName("toIntOf") fun toInt(element: JsonElement): Int? = element.toInt()

    // Entier lu en `Long` puis restreint à la plage `Int` : hors plage → `null` (pas de troncature).
    fun JsonElement.toInt(): Int? {
        val l = JsonCodec.asLong(this) ?: return null
        // Example: 3000000000 gives null rather than wrapping to a negative Int, so `getInt` then
        // throws as malformed.
        return if (l in Int.MIN_VALUE..Int.MAX_VALUE) l.toInt() else null
    }
}
