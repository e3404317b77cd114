package app.renlevo.desktop.scenes

import app.renlevo.android.model.RadioStation

/** Wraps an existing [RadioStation]. */
private class RadioStationHolder(val existing: RadioStation)
