/*
 * Holds one tag edit: a field with old and new values, either nullable.
 */
package app.renlevo.android.model.librarydoctor

data class FileChange(
    val field: AudioTagField,
    val oldValue: String?,
    val newValue: String?,
) {
    /**
     * Printed under a LibraryDoctor-prefixed name.
     */
    override fun toString(): String =
        "LibraryDoctorFileChange(field=$field, oldValue=$oldValue, newValue=$newValue)"
}
