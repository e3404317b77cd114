/*
 * A Last.fm tag list; a missing tag array decodes as empty.
 */
package app.renlevo.android.api.enrich

import kotlinx.serialization.Serializable

@Serializable
data class LfmTags(val tag: List<LfmTag> = emptyList())
