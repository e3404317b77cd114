package app.renlevo.android.model.librarydoctor

/** An image file in a library folder, with its relative path and MIME type, if known. */
data class LibraryDoctorFolderImage(
    val relativePath: String,
    val mimeType: String?,
)
