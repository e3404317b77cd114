/*
 * isAcceptable checks the whole trimmed text with isJsonDocument, then the part after the first
 * '=' when the part before looks like a plain key. isJsonDocument parses only text opening with a
 * brace or bracket and passes containers to the recursive isScalarTree.
 */
package app.renlevo.android.model

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * Rejects values that are empty, mention `AURRAL_IDS`, are a JSON object/array made only of scalar
 * values, or assign such a JSON document to a plain key (`key = {...}`).
 */
object ValueValidator {
    fun isAcceptable(value: String): Boolean {
        val trimmed = value.trim()
        if (trimmed.isEmpty()) return false
        if (trimmed.contains("AURRAL_IDS", ignoreCase = true)) return false
        if (isJsonDocument(trimmed)) return false
        // Only the first '=' splits: "a=b={}" gives value "b={}", which is not JSON, so it passes.
        val equalsIndex = trimmed.indexOf('=')
        if (equalsIndex >= 0) {
            val key = trimmed.substring(0, equalsIndex).trim()
            val value2 = trimmed.substring(equalsIndex + 1).trim()
            // A key like "my key" fails this test, so its JSON value is accepted.
            val keyLooksReal = key.isNotEmpty() &&
                key.all { it.isLetterOrDigit() || it == '_' || it == '-' || it == '.' }
            if (keyLooksReal && isJsonDocument(value2)) return false
        }
        return true
    }

    private fun isJsonDocument(text: String): Boolean {
        val first = text.firstOrNull() ?: return false
        if (first != '{' && first != '[') return false
        return try {
            when (val element = Json.parseToJsonElement(text)) {
                is JsonObject, is JsonArray -> isScalarTree(element)
                else -> false
            }
        } catch (e: Exception) {
            // Malformed JSON such as "{oops" counts as no document and is accepted.
            false
        }
    }

    /**
     * An empty "{}" or "[]" has no values, so all() is true and it is rejected.
     */
    private fun isScalarTree(element: JsonElement): Boolean = when (element) {
        is JsonObject -> element.values.all(::isScalarTree)
        is JsonArray -> element.all(::isScalarTree)
        is JsonNull -> true
        is JsonPrimitive -> element.isString ||
            element.content == "true" ||
            element.content == "false" ||
            NUMBER_PATTERN.matches(element.content)
    }

    private val NUMBER_PATTERN = Regex("-?(0|[1-9][0-9]*)(\\.[0-9]+)?([eE][+-]?[0-9]+)?")
}
