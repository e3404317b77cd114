package app.renlevo.android.model

/** The song a similar-songs list starts from: its sonic id for AudioMuse and its standard id for the fallback. */
typealias SongSeed = TrackPicker.Seed
