package app.renlevo.android.model

/** 플레이리스트 목록 필터 */
object RecordedPlaylistFilter {
    /** [hideRecorded] 이면 코멘트에 기록이 있는 플레이리스트를 뺀다. */
    fun filterPlaylists(
        playlists: List<Playlist>,
        hideRecorded: Boolean,
    ): List<Playlist> = if (hideRecorded) playlists.filter { !NoteRecordParser.hasRecord(it.comment) } else playlists
}
