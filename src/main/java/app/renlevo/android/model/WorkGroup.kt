/*
 * Groups a list of tracks under one work name, which may be null.
 */
package app.renlevo.android.model

data class WorkGroup(val workName: String?, val tracks: List<Track>)
