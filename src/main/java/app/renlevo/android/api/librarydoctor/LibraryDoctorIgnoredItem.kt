/*
 * Serializable id, name and detail record; detail defaults to empty.
 */
package app.renlevo.android.api.librarydoctor

import kotlinx.serialization.Serializable

@Serializable
data class LibraryDoctorIgnoredItem(
    val id: String,
    val name: String,
    val detail: String = "",
)
