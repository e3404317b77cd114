package app.renlevo.android.model.librarydoctor

/** A cover file to create: its relative path, the album's file names and the track ID. */
data class LibraryDoctorCoverFileToCreate(
  val relativePath: String,
  val albumFileNames: List<String>,
  val trackId: String
)
