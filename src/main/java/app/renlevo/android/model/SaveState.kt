package app.renlevo.android.model

/** Status of a save. */
enum class SaveState { IDLE, SAVING, SAVED, FAILED }
