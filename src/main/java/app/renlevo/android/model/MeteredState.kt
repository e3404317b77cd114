package app.renlevo.android.model

/** Whether the current network path is metered. */
enum class MeteredState { UNMETERED, METERED }
