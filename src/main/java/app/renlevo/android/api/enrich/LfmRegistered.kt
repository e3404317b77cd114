package app.renlevo.android.api.enrich

import kotlinx.serialization.Serializable

/** Registration time of a Last.fm user, in Unix seconds as text. */
@Serializable
data class LfmRegistered(val unixtime: String? = null)
