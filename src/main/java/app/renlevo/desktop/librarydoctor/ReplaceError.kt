package app.renlevo.desktop.librarydoctor

import app.renlevo.android.model.librarydoctor.ArtworkReplacer

/** Why an artwork replacement was refused. */
sealed class ReplaceError(message: String) : Exception(message) {

    /** Deezer sent something that is not a JPEG photo. */
    object NotJpeg : ReplaceError("The picture Deezer sent is not a JPEG photo, so nothing was " +
            "written.")

    /** A real picture, not a placeholder, already sits under the name. */
    class NameTaken(name: String) : ReplaceError("$name is already in this folder and is not a " +
            "placeholder, so nothing was written.")

    /** The old picture is too big to keep for Restore. */
    class TooBigForRestore(name: String) : ReplaceError("$name is too big to keep for Restore, " +
            "so it was not replaced.")

    /**
     * The when has no else branch, so it must name every outcome. A new ArtworkException case has
     * to be mapped here.
     */
    companion object {

        /** Translates the shared refusal outcome to the desktop message. */
        fun fromOutcome(outcome: ArtworkReplacer.ArtworkException): ReplaceError =
            when (outcome) {
                // NotAPicture is a single object, so it is matched by equality. The other outcomes
                // carry a name, so they are matched by type and pass that name on.
                ArtworkReplacer.ArtworkException.NotAPicture -> NotJpeg
                is ArtworkReplacer.ArtworkException.RealImageThere -> NameTaken(outcome.name)
                is ArtworkReplacer.ArtworkException.PlaceholderTooBig ->
                    TooBigForRestore(outcome.name)
            }
    }
}
