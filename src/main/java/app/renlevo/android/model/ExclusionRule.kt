/*
 * Describes one exclusion of an id by kind and scope, which applies unless its yearly window
 * contains the date.
 */
package app.renlevo.android.model

import java.time.LocalDate

data class ExclusionRule(
    val kind: ExclusionKind,
    val scope: ExclusionScope,
    val id: String,
    val label: String,
    val window: YearlyWindow? = null
) {
    fun isActiveOn(date: LocalDate): Boolean = window?.contains(date)?.not() ?: true
}
