/*
 * Pairs new releases with a flag saying whether the refresh finished.
 */
package app.renlevo.android.api.enrich

import app.renlevo.android.model.NewRelease

data class NewReleasesPass(
    val releases: List<NewRelease>,
    val refreshComplete: Boolean,
)
