package app.renlevo.android.model.librarydoctor

/** The planner's name for [LibraryDoctorDuplicateFile]. */
typealias DuplicateFile = LibraryDoctorDuplicateFile
