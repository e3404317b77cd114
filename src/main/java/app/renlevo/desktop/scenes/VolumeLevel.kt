/*
 * Four volume buckets declared from muted to high, so their ordinal order rises.
 */
package app.renlevo.desktop.scenes

internal enum class VolumeLevel {
    MUTED,
    LOW,
    MEDIUM,
    HIGH,
}
