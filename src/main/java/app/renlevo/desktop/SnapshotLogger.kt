package app.renlevo.desktop

import app.renlevo.desktop.data.DesktopSettings
import app.renlevo.desktop.scenes.DesktopSettingsSnapshot

/** The settings as [DesktopSettingsSnapshot] captures them, which [SnapshotLogCollector] logs. */
internal fun DesktopSettings.snapshot(): DesktopSettingsSnapshot = DesktopSettingsSnapshot.from(this)

/** Writes a settings snapshot as one console line, which the diagnostics capture keeps. */
internal object SnapshotLogger {
    fun logSnapshot(snapshot: DesktopSettingsSnapshot) = println("[settings] snapshot: $snapshot")
}
