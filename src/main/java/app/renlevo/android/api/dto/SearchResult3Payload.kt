/*
 * Wraps the searchResult3 field, with all three lists empty when absent.
 */
package app.renlevo.android.api.dto

import kotlinx.serialization.Serializable

@Serializable
data class SearchResult3Payload(val searchResult3: SearchResult3Dto = SearchResult3Dto())
