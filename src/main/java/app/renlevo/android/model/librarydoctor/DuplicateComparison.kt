package app.renlevo.android.model.librarydoctor

/** The planner's name for [LibraryDoctorDuplicateComparison]. */
typealias DuplicateComparison = LibraryDoctorDuplicateComparison
