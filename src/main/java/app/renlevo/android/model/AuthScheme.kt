/*
 * Gives each authentication scheme a display label and the header names it needs, and merges
 * "Name: value" headers either into free text (mergeHeaders, via applyHeaders) or into
 * caller-defined rows (mergeRows). pairsForScheme feeds both merges by turning the scheme's
 * missing headers into name-to-empty-string pairs. An empty value never overwrites an existing
 * entry, so these placeholders only add the headers that are absent.
 */
package app.renlevo.android.model

import java.util.Base64

enum class AuthScheme {
    CLOUDFLARE_ACCESS,
    PANGOLIN,
    BASIC_AUTH;

    val label: String get() = when (this) {
        CLOUDFLARE_ACCESS -> "Cloudflare Access"
        PANGOLIN -> "Pangolin"
        BASIC_AUTH -> "Basic Authentication"
    }

    val headerNames: List<String> get() = when (this) {
        CLOUDFLARE_ACCESS -> listOf("CF-Access-Client-Id", "CF-Access-Client-Secret")
        PANGOLIN -> listOf("P-Access-Token-Id", "P-Access-Token")
        BASIC_AUTH -> listOf("Authorization")
    }

    /**
     * Given names are trimmed and lowercased before comparing, so "  cf-access-client-id" counts
     * as present. The result keeps the scheme's own spelling and order.
     */
    fun filterMissingHeaders(headers: List<String>): List<String> {
        val present = headers.map { it.trim().lowercase() }.toSet()
        return headerNames.filter { it.lowercase() !in present }
    }

    companion object {
        /**
         * Keeps only the name part of lines with a colon after at least one character and a
         * non-blank name.
         */
        fun parseHeaderNames(text: String): List<String> = text.lineSequence().mapNotNull { headerNameOf(it) }.toList()

        fun applyHeaders(text: String, headers: List<Pair<String, String>>): String = mergeHeaders(text, headers)

        /** Sets the value of each matching "Name: value" line (case-insensitive) and appends the missing headers. */
        fun mergeHeaders(text: String, headers: List<Pair<String, String>>): String {
            if (headers.isEmpty()) return text
            val lines = text.lines().toMutableList()
            val added = mutableListOf<String>()
            for ((name, value) in headers) {
                val key = name.trim()
                // The first line whose text before its first colon, trimmed, equals the name
                // ignoring case is the match. A line starting with ':' has its colon at index 0
                // and never matches.
                val index = lines.indexOfFirst { line ->
                    val colon = line.indexOf(':')
                    colon > 0 && line.take(colon).trim().equals(key, ignoreCase = true)
                }
                if (index >= 0) {
                    // An empty value leaves the matched line as it is, so placeholder pairs don't
                    // wipe existing values.
                    if (value.isNotEmpty()) {
                        val colon = lines[index].indexOf(':')
                        // Keeps the line's own name spelling and replaces everything after the
                        // first colon, e.g. "authorization:x" with "Basic abc" becomes
                        // "authorization: Basic abc".
                        lines[index] = lines[index].take(colon + 1) + " " + value
                    }
                } else {
                    added.add("$name: $value")
                }
            }
            // Trailing newlines, carriage returns and spaces are stripped so appended headers
            // follow without a blank line, e.g. "A: 1\n\n" plus a placeholder for B gives "A:
            // 1\nB: ".
            val kept = lines.joinToString("\n").trimEnd('\n', '\r', ' ')
            return when {
                added.isEmpty() -> kept
                kept.isEmpty() -> added.joinToString("\n")
                else -> kept + "\n" + added.joinToString("\n")
            }
        }

        /**
         * Uses the same matching and empty-value rule as mergeHeaders. New rows go into the
         * searched list, so a later pair with the same name updates that row instead of adding
         * another.
         */
        fun <Row> mergeRows(
            pairs: List<Pair<String, String>>,
            rows: List<Row>,
            keyOf: (Row) -> String,
            updateRow: (Row, String) -> Row,
            newRow: (String, String) -> Row,
        ): List<Row> {
            val result = rows.toMutableList()
            pairs.forEach { (name, value) ->
                val key = name.trim()
                val index = result.indexOfFirst { keyOf(it).trim().equals(key, ignoreCase = true) }
                if (index >= 0) {
                    if (value.isNotEmpty()) result[index] = updateRow(result[index], value)
                } else {
                    result.add(newRow(name, value))
                }
            }
            return result
        }

        /**
         * For example, BASIC_AUTH with ["authorization"] gives an empty list, and with [] gives
         * [("Authorization", "")].
         */
        fun pairsForScheme(scheme: AuthScheme, headers: List<String>): List<Pair<String, String>> = scheme.filterMissingHeaders(headers).map { it to "" }

        fun basicAuthValue(user: String, password: String): String =
            "Basic " + Base64.getEncoder().encodeToString("$user:$password".toByteArray(Charsets.UTF_8))

        fun basicAuthHeader(user: String, password: String): Pair<String, String> = "Authorization" to basicAuthValue(user, password)

        /**
         * Returns null when the line has no colon, starts with one, or has a blank name.
         */
        private fun headerNameOf(line: String): String? = line.indexOf(':').takeIf { it > 0 }?.let { line.substring(0, it).trim() }?.takeIf { it.isNotEmpty() }
    }
}
