package app.renlevo.desktop.update

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.longOrNull

/**
 * The metadata for one published release. Besides being a version
 * pointer it carries what the installer is checked against:
 * [installerSize] and [installerSha256]. The URL must use an
 * `https://` or `http://` scheme.
 */
data class UpdateManifest(
    val version: String,
    val installerUrl: String,
    val installerSize: Long,
    val installerSha256: String, // lowercase hex
) {
    companion object {
        private val json = Json { ignoreUnknownKeys = true }
        private val sha256Regex = Regex("^[0-9a-fA-F]{64}$")

        /** Null when the manifest is missing fields or untrustworthy. */
        fun parse(text: String): UpdateManifest? = try {
            val obj = json.parseToJsonElement(text) as? JsonObject ?: return null
            fun prim(o: JsonObject, key: String) = o[key] as? JsonPrimitive
            val version = prim(obj, "version")?.takeIf { it.isString }?.content?.trim() ?: return null
            // The parsed parts are discarded; this only rejects versions the comparator could not
            // order later.
            VersionComparator.parseParts(version) ?: return null // must be a sane version
            val installer = obj["installer"] as? JsonObject ?: return null
            val url = prim(installer, "url")?.takeIf { it.isString }?.content?.trim() ?: return null
            if (!url.startsWith("https://", ignoreCase = true) &&
                !url.startsWith("http://", ignoreCase = true)
            ) return null
            // Size must be a JSON number: a quoted "100", a fraction or a value beyond Long range
            // is rejected.
            val size = prim(installer, "size")
                ?.takeIf { !it.isString }?.longOrNull ?: return null
            if (size <= 0) return null
            val sha = prim(installer, "sha256")?.takeIf { it.isString }?.content?.trim()
                ?: return null
            if (!sha256Regex.matches(sha)) return null
            // The pattern accepts either case, so the hash is lowercased to keep the stored form
            // uniform.
            UpdateManifest(version, url, size, sha.lowercase())
        } catch (_: Throwable) {
            null
        }
    }
}
