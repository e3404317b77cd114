package app.renlevo.desktop.scenes

import app.renlevo.android.model.RadioStation

/** Wraps the station being edited, or none while a new one is added. */
class RadioStationHolder(val station: RadioStation?)
