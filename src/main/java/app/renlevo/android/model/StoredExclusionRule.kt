/*
 * Plain kotlinx-serializable records for an exclusion rule, which can carry a yearly window; the
 * window is null by default.
 */
package app.renlevo.android.model

import kotlinx.serialization.Serializable

@Serializable
internal data class StoredExclusionRule(
    val kind: String,
    val scope: String,
    val id: String,
    val label: String,
    val window: StoredYearlyWindow? = null,
)

/**
 * Every bound defaults to null, so a window decodes even when some month or day fields are
 * omitted.
 */
@Serializable
internal data class StoredYearlyWindow(
    val fromMonth: Int? = null,
    val fromDay: Int? = null,
    val toMonth: Int? = null,
    val toDay: Int? = null,
)
