package app.renlevo.desktop.librarydoctor

import app.renlevo.android.model.librarydoctor.CoverFiles

/**
 * The reasons a cover file write is refused, each with the wording shown to the user.
 */
sealed class CoverWriteRefusal(message: String) : Exception(message) {

    /**
     * An image file already in the folder is left as it is rather than replaced.
     */
    object AlreadyPresentRefusal : CoverWriteRefusal(
        "An image file is already in this folder, so nothing was written.",
    )

    /** The folder holds other albums' songs: a "folder cover" would claim all of them. */
    object OtherAlbumRefusal : CoverWriteRefusal(
        "This folder holds songs of other albums, so no image file was written there.",
    )

    /** Only genuine cover images in the album folder are written. */
    object NotCoverRefusal : CoverWriteRefusal(
        "This is not a cover image file in the album folder, so nothing was written.",
    )

    companion object {
        /** Maps each [CoverFiles.Reason] to its refusal, one-to-one. */
        fun refusalFor(reason: CoverFiles.Reason): CoverWriteRefusal = when (reason) {
            // There is no else branch, so a new Reason value stops this when from compiling until
            // it gets a refusal.
            CoverFiles.Reason.ALREADY_THERE -> AlreadyPresentRefusal
            CoverFiles.Reason.NOT_A_COVER_FILE -> NotCoverRefusal
            CoverFiles.Reason.FOLDER_HOLDS_OTHER_SONGS -> OtherAlbumRefusal
        }
    }
}
