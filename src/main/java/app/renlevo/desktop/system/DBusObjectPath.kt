package app.renlevo.desktop.system

import java.security.MessageDigest

/**
 * D-Bus object-path production for MPRIS track identities.
 *
 * D-Bus path elements only allow `[A-Za-z0-9_]`, so raw track IDs are
 * sanitised rather than passed through verbatim.
 */
object DBusObjectPath {
    /**
     * Either the root path `/` or one or more `/`-prefixed elements made of
     * `[A-Za-z0-9_]`.
     */
    private val VALID_PATH: Regex = Regex("^/$|^(/[A-Za-z0-9_]+)+$")

    /** Common prefix shared by [trackPath] outputs. */
    const val TRACK_PATH_PREFIX = "/app/renlevo/track/"

    /** MPRIS sentinel path for "no track". */
    const val NO_TRACK = "/org/mpris/MediaPlayer2/TrackList/NoTrack"

    /** The MPRIS object path the `org.mpris.MediaPlayer2.*` interfaces live on. */
    const val MPRIS_OBJECT_PATH: String = "/org/mpris/MediaPlayer2"

    /** Maximum length of the sanitised part of a path element. */
    private const val MAX_ELEMENT_LENGTH = 200

    /** Number of hex characters in the disambiguation suffix. */
    private const val HASH_LENGTH = 12

    /** `true` if [path] is a syntactically valid D-Bus object path. */
    fun isValid(path: String): Boolean = VALID_PATH.matches(path)

    /**
     * D-Bus element-safe form of [rawId]. IDs that are already legal and
     * short enough pass through unchanged.
     */
    fun sanitiseElement(rawId: String): String {
        val sanitised = rawId.map { if (it.isLegalPathChar()) it else '_' }
            .joinToString("")
            .take(MAX_ELEMENT_LENGTH)
        // Passes through only when no character was replaced, nothing was truncated and the input
        // is non-empty. "abc" stays "abc", while "a-b" becomes "a_b_" plus 12 hex characters.
        if (sanitised == rawId && sanitised.isNotEmpty()) return sanitised
        // Altered, truncated or empty input: the hash suffix keeps distinct
        // raw IDs apart; empty input falls back to an `id` prefix.
        val prefix = sanitised.ifEmpty { "id" }
        // The result is at most 200 + 1 + 12 = 213 characters.
        return "${prefix}_${shortHash(rawId)}"
    }

    /** The object path RenleVo mints for the track with [rawId]. */
    fun trackPath(rawId: String): String = "$TRACK_PATH_PREFIX${sanitiseElement(rawId)}"

    /**
     * Explicit ASCII ranges, because isLetterOrDigit would also accept non-ASCII letters, which
     * D-Bus rejects.
     */
    private fun Char.isLegalPathChar(): Boolean =
        this in 'A'..'Z' || this in 'a'..'z' || this in '0'..'9' || this == '_'

    /**
     * Hashes the raw ID, not the sanitised one, so "a-b" and "a.b" get different suffixes. Twelve
     * hex characters keep 48 bits of the digest.
     */
    private fun shortHash(value: String): String =
        MessageDigest.getInstance("SHA-256")
            .digest(value.toByteArray())
            .joinToString("") { "%02x".format(it) }
            .take(HASH_LENGTH)
}
