package app.renlevo.desktop.tui

import app.renlevo.android.model.Track
import app.renlevo.desktop.data.DownloadMapper
import app.renlevo.desktop.data.DownloadRecord

/** Adapt a download into a track the queue can play. */
fun toTrack(record: DownloadRecord): Track = DownloadMapper.toTrack(record)
