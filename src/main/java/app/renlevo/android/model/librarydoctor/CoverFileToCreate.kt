package app.renlevo.android.model.librarydoctor

/** The fix plan's name for [LibraryDoctorCoverFileToCreate]. */
typealias CoverFileToCreate = LibraryDoctorCoverFileToCreate
