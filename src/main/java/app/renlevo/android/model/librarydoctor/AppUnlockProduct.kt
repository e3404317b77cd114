package app.renlevo.android.model.librarydoctor

/** The parts of the app that an unlock names. */
enum class AppUnlockProduct { LIBRARY_DOCTOR }
