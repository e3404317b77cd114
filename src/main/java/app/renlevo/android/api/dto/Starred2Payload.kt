/*
 * Reads starred2 in the search-result shape: starred artists, albums and songs.
 */
package app.renlevo.android.api.dto

import kotlinx.serialization.Serializable

@Serializable
data class Starred2Payload(val starred2: SearchResult3Dto = SearchResult3Dto())
