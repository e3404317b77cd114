/*
 * One file's planned write: tags to set or clear, expected old tags (null skips the check), and an
 * optional cover.
 */
package app.renlevo.desktop.librarydoctor

import java.nio.file.Path

data class LibraryDoctorFileWrite(
    val file: Path,
    val correctionID: String,
    val changes: Map<TagField, String>,
    val clearing: Set<TagField>,
    val plannedOld: Map<TagField, String?>?,
    val cover: CoverArt?
)
