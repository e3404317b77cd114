package app.renlevo.android.model

/**
 * Track metadata fields: title, subtitle and quality.
 */
enum class TrackField { TITLE, SUBTITLE, QUALITY }
