package app.renlevo.android.api.importer

/**
 * Current wall-clock time in milliseconds.
 */
internal fun now(): Long = System.currentTimeMillis()
