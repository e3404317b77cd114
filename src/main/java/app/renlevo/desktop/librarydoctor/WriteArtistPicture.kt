/*
 * Writes an artist picture into a folder by delegating to ArtistImageWriter, taking the
 * placeholder hashes and artist id from the request and passing the transform as its image probe.
 */
package app.renlevo.desktop.librarydoctor

import app.renlevo.desktop.librarydoctor.LibraryDoctorController.ArtistPictureRequest
import java.nio.file.Path

internal fun writeArtistPicture(
    path: Path,
    bytes: ByteArray,
    request: ArtistPictureRequest,
    journal: TagWriteJournal,
    transform: (ByteArray) -> IntArray?,
) = ArtistImageWriter.writeArtistImage(
        folder = path,
        image = bytes,
        placeholderHashes = request.placeholders,
        correctionID = request.artistId,
        journal = journal,
        imageProbe = transform,
    )
