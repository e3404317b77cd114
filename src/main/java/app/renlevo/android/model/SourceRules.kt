package app.renlevo.android.model

/** Player-free helper for source-bound controls. */
internal object SourceRules {
    /**
     * True when [offlinePlaylistWriteEnabled] is set and [kind] is a playlist.
     */
    fun isPlaylistOnly(offlinePlaylistWriteEnabled: Boolean, kind: SourceKind): Boolean =
        offlinePlaylistWriteEnabled && kind == SourceKind.PLAYLIST

    /**
     * Any kind but PLAYLIST makes isPlaylistOnly false whatever the flag is.
     */
    enum class SourceKind { PLAYLIST, OTHER }
}
