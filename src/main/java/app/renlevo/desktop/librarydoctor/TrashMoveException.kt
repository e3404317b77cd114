/*
 * Builds the user-facing errors that stop a trash move, each message being the text shown. Only
 * trashFailed passes its text through localizeMessage, so its macOS wording is reworded for the
 * running system; the other messages stay fixed.
 */
package app.renlevo.desktop.librarydoctor

/** Why a trash move did not happen. */
internal class TrashMoveException(message: String) : Exception(message) {
    internal companion object {
        fun changedSinceCheck(): TrashMoveException =
            TrashMoveException(
                message = "This file changed since it was checked, so it was not moved. Check the copies again.",
            )

        /**
         * TrashOperations passes only the kept file's name, not its full path.
         */
        fun copyMissing(name: String): TrashMoveException =
            TrashMoveException(
                message = "A file of the copy you keep is no longer there (" +
                    "$name" + "), so nothing was moved.",
            )

        fun copyAlsoRemove(): TrashMoveException =
            TrashMoveException(
                message = "A file of the copy you keep is also in the copy to remove, so " +
                    "nothing is moved.",
            )

        /**
         * An empty localized leaves a trailing space, which trim removes. localizeMessage then
         * turns "macOS did not" into "The system did not", and off Linux "Trash" into "Recycle
         * Bin".
         */
        fun trashFailed(localized: String): TrashMoveException =
            TrashMoveException(
                message = localizeMessage(
                    (
                        "macOS did not move this file to the Trash, so it is still in its " +
                            "folder. Nothing was deleted. " + localized
                        ).trim(),
                ),
            )
    }
}
