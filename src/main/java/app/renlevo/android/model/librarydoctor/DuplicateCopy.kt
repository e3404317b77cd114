package app.renlevo.android.model.librarydoctor

/** The planner's name for [LibraryDoctorDuplicateCopy]. */
typealias DuplicateCopy = LibraryDoctorDuplicateCopy
