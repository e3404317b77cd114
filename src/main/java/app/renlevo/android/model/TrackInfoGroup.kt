package app.renlevo.android.model

/** One labeled group of info rows (a section rendered under a section label). */
data class TrackInfoGroup(val section: TrackInfoSection, val rows: List<TrackInfoRow>)
