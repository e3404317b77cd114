package app.renlevo.android.model

/**
 * What happens when the end of the queue is reached.
 */
enum class RepeatMode { OFF, ALL, ONE }
