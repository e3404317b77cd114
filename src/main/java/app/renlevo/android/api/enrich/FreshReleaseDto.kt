/*
 * Serializable release record with optional artist credit and release names, both null when
 * absent.
 */
package app.renlevo.android.api.enrich

import kotlinx.serialization.Serializable

@Serializable
data class FreshReleaseDto(
    val artist_credit_name: String? = null,
    val release_name: String? = null,
) {
    /**
     * Camel-case getters only read the snake_case fields, which set the serialized key names.
     */
    val artistCreditName: String? get() = artist_credit_name
    val releaseName: String? get() = release_name
}
