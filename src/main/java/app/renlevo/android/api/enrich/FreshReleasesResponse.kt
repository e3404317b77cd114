/*
 * Private serializable wrappers in which a missing payload or releases key decodes as null.
 */
package app.renlevo.android.api.enrich

import kotlinx.serialization.Serializable

@Serializable
private data class FreshReleasesResponse(
    val payload: FreshReleasesPayload? = null,
)

@Serializable
private data class FreshReleasesPayload(
    val releases: List<FreshReleaseDto>? = null,
)
