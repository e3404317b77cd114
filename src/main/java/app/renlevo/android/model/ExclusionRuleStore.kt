/*
 * Converts exclusion rules to and from a JSON list string. Each rule is mapped to a stored form in
 * which kind and scope are enum names and the yearly window is four optional month and day
 * numbers. Decoding is lenient: unparsable text yields an empty list, unknown keys are ignored,
 * and stored entries whose kind or scope name matches no enum entry are dropped.
 */
package app.renlevo.android.model

import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonBuilder

object ExclusionRuleStore {
    private val json = Json { configureJson() }
    private val listSerializer = ListSerializer(StoredExclusionRule.serializer())

    fun serialize(rules: List<ExclusionRule>): String =
        json.encodeToString(listSerializer, rules.map { it.toStored() })

    fun deserialize(s: String): List<ExclusionRule> {
        // Any decode failure, including empty or malformed text, is caught and treated as having
        // no rules.
        val stored = runCatching { json.decodeFromString(listSerializer, s) }.getOrDefault(emptyList())
        return stored.mapNotNull { it.fromStored() }
    }

    private fun ExclusionRule.toStored(): StoredExclusionRule = StoredExclusionRule(
        kind = kind.name,
        scope = scope.name,
        id = id,
        label = label,
        window = window?.let {
            StoredYearlyWindow(
                fromMonth = it.fromMonth,
                fromDay = it.fromDay,
                toMonth = it.toMonth,
                toDay = it.toDay,
            )
        },
    )

    private fun StoredExclusionRule.fromStored(): ExclusionRule? {
        // Names are compared exactly, so a renamed or differently cased enum entry makes the
        // stored rule disappear rather than fail.
        val k = ExclusionKind.entries.firstOrNull { it.name == kind } ?: return null
        val s = ExclusionScope.entries.firstOrNull { it.name == scope } ?: return null
        // A window missing any of its four parts is discarded, and the rule is kept without a
        // window instead of being dropped.
        val w = window?.takeIf {
            it.fromMonth != null && it.fromDay != null && it.toMonth != null && it.toDay != null
        }?.let {
            YearlyWindow.create(it.fromMonth!!, it.fromDay!!, it.toMonth!!, it.toDay!!)
        }
        return ExclusionRule(k, s, id, label, w)
    }

    private fun JsonBuilder.configureJson() {
        ignoreUnknownKeys = true
    }
}
