package app.renlevo.desktop.rockbox

import app.renlevo.desktop.data.DesktopSettings

/** A change to the Rockbox transfer settings made on the device page, applied to the saved settings. */
class RockboxSettingsUpdate(val apply: (DesktopSettings) -> DesktopSettings)
