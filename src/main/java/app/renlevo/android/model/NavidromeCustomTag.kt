/*
 * Holds one custom tag's name with its ordered list of string values.
 */
package app.renlevo.android.model

data class NavidromeCustomTag(val name: String, val values: List<String>)
