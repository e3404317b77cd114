package app.renlevo.android.api.cast

import kotlinx.serialization.Serializable

/**
 * A saved speaker. When set, [nickname] overrides the reported [name] in [label].
 */
@Serializable
data class SavedSpeaker(
    val udn: String,
    val name: String,
    val descriptionUrl: String,
    val nickname: String? = null,
) {
    /**
     * An empty nickname still wins; only null falls back to name.
     */
    val label: String get() = nickname ?: name
}
