package app.renlevo.android.model

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.TreeMap
import kotlin.math.abs
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.doubleOrNull

/**
 * Exports the settings to JSON and imports them back.
 */
class SettingsExporter(private val store: SettingsSync) {

    /** Shared settings count when the settings store knows them, the others when they are synced. */
    private fun isExportable(entry: SettingsBackupEntry): Boolean =
        entry.shared?.let { store.settings.isKnown(entry.id) } ?: store.isSynced(entry.id)

    /**
     * The timestamp is in seconds. For example, 0 gives exportedAt "1970-01-01T00:00:00Z".
     */
    suspend fun exportJson(timestamp: Long = System.currentTimeMillis() / 1000): String {
        // Group-keyed, keys sorted, ready for the settings object below.
        val groups = sortedMapOf<String, TreeMap<String, JsonElement>>()
        for (entry in SettingsRegistry.definitions) {
            if (!isExportable(entry)) continue
            val element = encodeValue(entry) ?: continue
            // A group is created only for an exported entry, so empty groups never appear.
            groups.getOrPut(entry.group.name) { TreeMap() }[entry.id] = element
        }
        val formatter = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US).apply {
            timeZone = TimeZone.getTimeZone("UTC")
        }
        val exportedAt = formatter.format(Date(timestamp * 1000))
        // Sorted keys keep the output order stable between exports of the same state.
        val root = sortedMapOf<String, JsonElement>(
            "app" to JsonPrimitive("RenleVo"),
            "platform" to JsonPrimitive(store.id),
            "schemaVersion" to JsonPrimitive(1),
            "exportedAt" to JsonPrimitive(exportedAt),
            "settings" to JsonObject(groups.mapValues { JsonObject(it.value) }),
        )
        return json.encodeToString(JsonElement.serializer(), JsonObject(root))
    }

    private suspend fun encodeValue(entry: SettingsBackupEntry): JsonElement? {
        // A shared setting is exported only if the link codec can encode its value.
        entry.shared?.let { link ->
            val value = store.settings.loadValue(entry.id) ?: return null
            // The codec result is only a check. The exported JSON is the plain value from
            // toJsonValue, not the codec string.
            if (SettingsLinkCodec.encodeValue(value, link.kind) == null) return null
            return toJsonValue(value)
        }
        // Blobs are not exported.
        if (entry.kind == SettingValueType.BLOB) return null
        val value = store.fetchValue(entry.id) ?: return null
        // Absent bypasses coerceValue, which would reject it, and is written as JSON null.
        val stored = if (value == PrefValue.Absent) JsonNull else {
            // Export applies the same coercion as an import.
            val coerced = coerceValue(
                value,
                entry.kind,
                maxSize(entry),
            ) ?: return null
            toJson(coerced)
        }
        return stored
    }

    /**
     * Applies [bundle]. For a backup from another platform the report carries an action
     * that restores the values which were overwritten.
     */
    suspend fun resolveImport(bundle: SettingsBackupBundle): SettingsBackupReport {
        // Capture everything about to be overwritten before anything is written.
        val undo = linkedMapOf<String, PrefValue>()
        // An empty bundle never gets an undo action.
        val crossPlatform = bundle.totalCount() > 0 &&
            !StringMatcher.valuesEqual(bundle.sourcePlatform, store.id)
        if (crossPlatform) {
            // Only keys that currently hold a value are captured, so undo writes back just those
            // and leaves imported values for keys that had none.
            for (key in bundle.raw.keys) store.fetchValue(key)?.let { undo[key] = it }
        }
        // This must run after the capture above. When there are no shared values, nothing is saved
        // and previous stays null.
        val previous = bundle.shared.takeIf { it.isNotEmpty() }?.let { shared ->
            // The settings store's write completes on flush; what it replaces is kept for the undo.
            val before = shared.keys.mapNotNull { key -> store.settings.loadValue(key)?.let { key to it } }.toMap()
            store.settings.saveAll(shared).flush()
            SuspendAction { store.settings.saveAll(before).flush() }
        }
        if (bundle.raw.isNotEmpty()) store.storeValues(bundle.raw)
        store.syncAll()
        val action = if (crossPlatform) SettingsWriter(previous, undo, this) else null
        return SettingsBackupReport(
            bundle.totalCount(),
            bundle.unknown,
            bundle.notOnThisDevice,
            bundle.invalid,
            action,
        )
    }

    // -- parse -------------------------------------------------------------

    /**
     * Read [json] without writing anything, so the caller can show the contents and
     * ask for confirmation first.
     */
    @Throws(BackupParseError.NewerVersion::class, BackupParseError.NotABackup::class)
    fun parseSettings(json: String): SettingsBackupBundle {
        // The size limit is measured in UTF-8 bytes.
        if (utf8Length(json) > 2097152) {
            throw BackupParseError.NotABackup
        }
        val root = runCatching { Json.parseToJsonElement(json) }.getOrNull()
            as? JsonObject ?: throw BackupParseError.NotABackup
        val app = (root["app"] as? JsonPrimitive)?.takeIf { it.isString }?.content
        if (app != "RenleVo") throw BackupParseError.NotABackup
        // A quoted "1" reads as text and is rejected, just like a missing version.
        val version = (root["schemaVersion"] as? JsonPrimitive)
            ?.let { fromJson(it) }
            ?.let { it as? PrefValue.NumValue }
            ?: throw BackupParseError.NotABackup
        val settings = root["settings"] as? JsonObject ?: throw BackupParseError.NotABackup
        // The schema version must be a whole number from 1 to Int.MAX_VALUE.
        val versionNumber = version.value
        // The order of checks matters. NaN fails the rint comparison, 1.5 fails it, and infinity
        // passes rint but exceeds Int.MAX_VALUE, so toInt below never truncates or clamps.
        if (versionNumber != Math.rint(versionNumber) || versionNumber < 1 ||
            versionNumber > Int.MAX_VALUE.toDouble()
        ) {
            throw BackupParseError.NotABackup
        }
        val schemaVersion = versionNumber.toInt()
        // A newer schema is rejected.
        if (schemaVersion > 1) throw BackupParseError.NewerVersion(schemaVersion)
        val platform = (root["platform"] as? JsonPrimitive)?.takeIf { it.isString }?.content

        // Flatten the groups; where two groups hold the same key, the first in sorted order wins.
        val flat = linkedMapOf<String, JsonElement>()
        // Groups and keys are sorted so the winner among duplicate keys does not depend on file
        // order. A group that is not an object is skipped without being reported.
        for (group in settings.keys.sorted()) {
            val entries = settings[group] as? JsonObject ?: continue
            for (key in entries.keys.sorted()) {
                if (key !in flat) flat[key] = entries.getValue(key)
            }
        }
        val unknown = flat.keys.filter { SettingsRegistry.definitionFor(it) == null }

        val shared = linkedMapOf<String, SettingValue>()
        val raw = linkedMapOf<String, PrefValue>()
        val notOnThisDevice = mutableListOf<String>()
        val invalid = mutableListOf<String>()
        val sameBuild = StringMatcher.valuesEqual(platform, store.id)
        // The bundle lists follow registry order. Keys the registry lacks appear only in unknown.
        for (entry in SettingsRegistry.definitions) {
            val element = flat[entry.id] ?: continue
            if (!isExportable(entry)) {
                notOnThisDevice += entry.id
                continue
            }
            val value = fromJson(element)
            if (value == null) {
                invalid += entry.id
                continue
            }
            val link = entry.shared
            if (link != null) {
                if (value == PrefValue.Absent) {
                    // Home's hidden areas cannot be restored from an absent value.
                    if (link.kind == SettingKind.HomeHiddenKind) {
                        invalid += entry.id
                    } else if (sameBuild) {
                        // Only a backup from this platform restores the effective value of an absent link.
                        shared[entry.id] = effectiveValue(link)
                    }
                    // An absent shared value from another platform lands in no list, so it is
                    // neither restored nor reported.
                    continue
                }
                val string = stringForRule(value, link.kind)
                // The codec only sees strings of at most 2048 UTF-8 bytes; longer ones count as
                // invalid.
                val decoded = if (string != null && utf8Length(string) <= 2048) {
                    SettingsLinkCodec.decodeValue(string, link.kind)
                } else {
                    null
                }
                if (decoded == null) {
                    invalid += entry.id
                } else if (!store.settings.accepts(entry.id, decoded)) {
                    notOnThisDevice += entry.id
                } else {
                    shared[entry.id] = decoded
                }
                continue
            }
            if (value == PrefValue.Absent) {
                // An absent raw value from another platform is dropped silently, like an absent
                // shared one.
                if (sameBuild) raw[entry.id] = PrefValue.Absent
            } else if (entry.kind == SettingValueType.BLOB) {
                // Blobs are never exported, so one found in a file is treated as belonging
                // elsewhere.
                notOnThisDevice += entry.id
            } else {
                val coerced = coerceValue(
                    value,
                    entry.kind,
                    maxSize(entry),
                )
                if (coerced == null || !store.accepts(entry.id, coerced)) {
                    invalid += entry.id
                } else {
                    raw[entry.id] = coerced
                }
            }
        }
        return SettingsBackupBundle(shared, raw, unknown, notOnThisDevice, invalid, platform)
    }

    /**
     * What an import leaves behind for a backup from another platform: it restores the
     * shared settings through [action], writes the captured raw values back and syncs.
     */
    private class SettingsWriter(
        private val action: SuspendAction?,
        private val values: LinkedHashMap<String, PrefValue>,
        private val exporter: SettingsExporter,
    ) : SuspendAction {
        /**
         * Same order as resolveImport: shared settings first, then raw values, then one sync.
         */
        override suspend fun execute() {
            action?.execute()
            if (values.isNotEmpty()) exporter.store.storeValues(values)
            exporter.store.syncAll()
        }
    }

    // -- wire format -------------------------------------------------------

    /** JSON codec for the settings schema. */
    companion object {
        private val json = Json { prettyPrint = true }

        fun fileName(timestamp: Long = System.currentTimeMillis()): String {
            // This takes milliseconds, unlike exportJson's seconds, and uses the default time
            // zone. Near midnight the file name's date can differ from exportedAt, which is in
            // UTC.
            val stamp = SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date(timestamp))
            return "RenleVo-Settings-$stamp.json"
        }

        /**
         * maxLength counts UTF-8 bytes and lists hold at most 512 items. Absent always yields
         * null.
         */
        fun coerceValue(value: PrefValue, kind: SettingValueType?, maxLength: Int): PrefValue? {
            // Without a type, any valid value is accepted unchanged.
            if (kind == null) {
                return when (value) {
                    is PrefValue.BoolValue -> value
                    is PrefValue.NumValue -> value.takeIf { isFinite(it.value) }
                    is PrefValue.TextValue -> value.takeIf { fitsLimit(maxLength, it.value) }
                    is PrefValue.TextsValue -> value.takeIf {
                        it.value.size <= 512 &&
                            it.value.all { item -> fitsLimit(maxLength, item) }
                    }
                    is PrefValue.NumsValue -> value.takeIf {
                        it.value.size <= 512 &&
                            it.value.all { item -> isFinite(item) }
                    }
                    PrefValue.Absent -> null
                }
            }
            return when (kind) {
                SettingValueType.BOOL -> value as? PrefValue.BoolValue
                SettingValueType.NUMBER -> (value as? PrefValue.NumValue)?.takeIf { isFinite(it.value) }
                SettingValueType.STRING -> (value as? PrefValue.TextValue)?.takeIf { fitsLimit(maxLength, it.value) }
                SettingValueType.STRING_LIST -> (value as? PrefValue.TextsValue)?.takeIf {
                    it.value.size <= 512 &&
                        it.value.all { item -> fitsLimit(maxLength, item) }
                }
                SettingValueType.NUMBER_LIST -> when (value) {
                    is PrefValue.NumsValue -> value.takeIf {
                        it.value.size <= 512 &&
                            it.value.all { item -> isFinite(item) }
                    }
                    // An empty JSON array is read as a text list.
                    is PrefValue.TextsValue -> if (value.value.isEmpty()) PrefValue.NumsValue(emptyList()) else null
                    else -> null
                }
                SettingValueType.BLOB -> null
            }
        }

        /**
         * The per-key byte limit comes from integerDefaults, else 2048.
         */
        private fun maxSize(entry: SettingsBackupEntry): Int =
            SettingsRegistry.integerDefaults[entry.id] ?: 2048

        /**
         * Counts bytes, not characters: "é" is 2 bytes, so 1024 of them reach 2048.
         */
        private fun utf8Length(text: String): Int =
            text.toByteArray(Charsets.UTF_8).size

        private fun fitsLimit(limit: Int, value: String): Boolean =
            utf8Length(value) <= limit

        /** True unless [number] is NaN or infinite. */
        private fun isFinite(number: Double): Boolean = abs(number) <= Double.MAX_VALUE

        /** Whole numbers without a '.', fractions as-is. */
        private fun numberPrimitive(number: Double): JsonPrimitive =
            if (number == Math.rint(number) && abs(number) < 1e15) {
                // Below 1e15 a whole double converts to Long exactly. So 3.0 is written as 3, 2.5
                // stays 2.5, and 1e15 stays a double.
                JsonPrimitive(number.toLong())
            } else {
                JsonPrimitive(number)
            }

        /**
         * A quoted "true" stays text; only a bare literal becomes a boolean. Numbers are read as
         * doubles.
         */
        fun fromJson(element: JsonElement): PrefValue? = when (element) {
            JsonNull -> PrefValue.Absent
            is JsonPrimitive -> when {
                element.isString -> PrefValue.TextValue(element.content)
                element.content == "true" -> PrefValue.BoolValue(true)
                element.content == "false" -> PrefValue.BoolValue(false)
                else -> element.doubleOrNull?.let { PrefValue.NumValue(it) }
            }
            is JsonArray -> {
                // Any null, nested or object element makes the list null, as does a mix such as
                // [1, "a"] or an array of booleans.
                val values = element.map { fromJson(it) }
                when {
                    // An empty array carries no element type, so it is read as a text list.
                    // coerceValue turns it into a number list when the setting needs one.
                    values.isEmpty() -> PrefValue.TextsValue(emptyList())
                    values.all { it is PrefValue.TextValue } ->
                        PrefValue.TextsValue(values.map { (it as PrefValue.TextValue).value })
                    values.all { it is PrefValue.NumValue } ->
                        PrefValue.NumsValue(values.map { (it as PrefValue.NumValue).value })
                    else -> null
                }
            }
            is JsonObject -> null
        }

        fun toJson(value: PrefValue): JsonElement = when (value) {
            PrefValue.Absent -> JsonNull
            is PrefValue.BoolValue -> JsonPrimitive(value.value)
            is PrefValue.TextValue -> JsonPrimitive(value.value)
            is PrefValue.TextsValue -> JsonArray(value.value.map { JsonPrimitive(it) })
            is PrefValue.NumValue -> numberPrimitive(value.value)
            is PrefValue.NumsValue -> JsonArray(value.value.map { numberPrimitive(it) })
        }

        /** Encode a shared setting's value as JSON. */
        private fun toJsonValue(value: SettingValue): JsonElement = when (value) {
            is SettingValue.BoolValue -> JsonPrimitive(value.value)
            is SettingValue.NumValue -> JsonPrimitive(value.value)
            is SettingValue.TextValue -> JsonPrimitive(value.value)
            is SettingValue.ItemsValue -> JsonArray(value.value.map { JsonPrimitive(it) })
        }

        /** The portable string form of [value] for [kind], or null when it has none. */
        private fun stringForRule(value: PrefValue, kind: SettingKind): String? = when (kind) {
            // Booleans use "1" and "0" in their portable form.
            SettingKind.BoolKind -> (value as? PrefValue.BoolValue)?.let { if (it.value) "1" else "0" }
            is SettingKind.ColorKind,
            is SettingKind.ChoiceKind,
            is SettingKind.OptionalChoiceKind,
            -> (value as? PrefValue.TextValue)?.value

            // Only finite whole numbers below 1e9 are written, without a fraction.
            is SettingKind.FixedPointKind -> (value as? PrefValue.NumValue)?.value?.let { number ->
                if (abs(number) <= Double.MAX_VALUE &&
                    number == Math.rint(number) && abs(number) < 1e9
                ) {
                    // For example, 42.0 becomes "42", while 3.5 and 1e9 give null.
                    number.toLong().toString()
                } else {
                    null
                }
            }
            SettingKind.HomeOrderKind,
            SettingKind.HomeHiddenKind,
            is SettingKind.IdListKind,
            -> {
                // Text lists are joined with commas, so no item may contain one.
                (value as? PrefValue.TextsValue)?.value
                    ?.takeIf { it.size <= 512 && it.none { item -> ',' in item } }
                    ?.joinToString(",")
            }
        }

        /** What an absent link resolves to. */
        private fun effectiveValue(link: SharedSettingSpec): SettingValue = when (val kind = link.kind) {
            is SettingKind.ColorKind -> SettingValue.TextValue(kind.absent)
            is SettingKind.OptionalChoiceKind -> SettingValue.TextValue(kind.absent)
            else -> link.default
        }
    }
}
