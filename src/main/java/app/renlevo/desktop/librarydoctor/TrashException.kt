package app.renlevo.desktop.librarydoctor

/** The freedesktop trash refusals of [TrashMover], as a [TrashMoveException]. */
internal object TrashException {
    fun cannotTrash(detail: String): TrashMoveException = TrashMoveException(
        ("This file could not be moved to the trash, so it is still in its folder. Nothing was deleted. $detail").trim(),
    )
}
