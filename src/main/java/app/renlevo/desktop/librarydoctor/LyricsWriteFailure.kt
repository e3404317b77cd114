/*
 * Defines the fixed set of reasons a lyrics write is refused; each is a singleton exception whose
 * message is the text shown to the user.
 */
package app.renlevo.desktop.librarydoctor

/**
 * Почему запись текста не выполнена: сообщение объясняет причину
 * пользователю.
 */
internal sealed class LyricsWriteFailure(message: String) : Exception(message) {
    object NotLyricsFileFailure : LyricsWriteFailure(
        "This is not a lyrics file next to the song, so nothing was written.",
    )
    object AlreadyExistsFailure : LyricsWriteFailure(
        "An .lrc file is already next to this song, so nothing was written.",
    )
    /**
     * Unlike the other two failures, this message tells the user how to retry: run Find Again
     * before writing once more.
     */
    object ChangedAfterFindFailure : LyricsWriteFailure(
        "The .lrc file changed after the lyrics were found, so nothing was written. " +
            "Use Find Again once more.",
    )
}
