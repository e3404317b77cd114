package app.renlevo.android.model.librarydoctor

import app.renlevo.android.model.Track

object CoverFixPlanner {

// Turns a missing-cover finding and a downloaded cover into the writes it needs: every file without a picture
// gets the downloaded cover, and each audio folder gets a cover file when it has no cover image yet and holds
// no other songs.
internal fun plan(
    repair: LibraryDoctorRepair,
    finding: LibraryDoctorFinding,
    tracks: List<Track>,
    readResults: Map<String, ProbeResult>,
    report: LibraryDoctorDiskReport,
    cover: LibraryDoctorOnlineCover,
    folderImages: Map<String, List<String>>
): LibraryDoctorFixPlan {
    // A repair that cannot run on this disk verdict ends the plan before any other check.
    repair.toFixReason(report.verdict)?.let { return failed(finding, it) }
    // Every album id in the finding must still appear among the tracks; an empty track list also
    // counts as changed on the server.
    if (tracks.isEmpty() || finding.albumIds.any { it !in tracks.mapNotNull { track -> track.albumId } }) {
        return failed(finding, LibraryDoctorSkipReason.ALBUM_CHANGED_ON_SERVER)
    }
    // Only a missing cover is fixed here, and only when the disk report shows no cover at all.
    if (finding.check != LibraryDoctorCheck.MISSING_COVER ||
        report.cover != CoverageState.NoCoverAtAll
    ) {
        return failed(finding, LibraryDoctorSkipReason.NOTHING_TO_CHANGE)
    }
    if (!repair.isImageMime(cover.mimeType)) {
        return failed(finding, LibraryDoctorSkipReason.PICTURE_NOT_JPEG_OR_PNG)
    }

    // The return inside this lambda leaves plan itself, so one track without a Read result rejects
    // the whole plan.
    val picturesByTrack = tracks.map { track ->
        when (val read = readResults[track.id]) {
            is ProbeResult.Read -> track to read.file
            else -> return failed(finding, LibraryDoctorSkipReason.UNREADABLE)
        }
    }
    // Only files with no picture get a write; files that already have one still count when folders
    // are grouped below.
    val files = picturesByTrack.mapNotNull { (track, file) ->
        if (file.pictureCount != 0) {
            // The file already carries a picture: nothing to write.
            null
        } else FilePlan(
            trackId = track.id,
            relativePath = file.relativePath,
            title = track.title,
            format = file.format,
            changes = emptyList(),
            cover = CoverSource.Online(cover),
            changesAlbumKey = false
        )
    }
    // Every file already carries a picture.
    if (files.isEmpty()) return failed(finding, LibraryDoctorSkipReason.NOTHING_TO_CHANGE)

    // At most one folder cover per audio folder, in sorted folder order.
    val tracksByFolder = picturesByTrack.groupBy {
        // Files at the library root share the folder "".
        it.second.relativePath.substringBeforeLast('/', "")
    }
    val coverFiles = mutableListOf<CoverFileToCreate>()
    // Sorting gives the cover files a stable order however the tracks arrived.
    for (folder in tracksByFolder.keys.sorted()) {
        val listing = folderImages[folder] ?: continue // no listing for this folder: leave its cover alone
        // Bare file names of this folder's tracks, compared against the folder listing.
        val fileNames = tracksByFolder.getValue(folder).map { it.second.relativePath.substringAfterLast('/') }
        if (CoverFiles.hasCoverImage(listing) || !CoverFiles.holdsNoOtherSongs(fileNames, listing)) {
            continue // a cover image is already there, or the folder holds other songs
        }
        val file = tracksByFolder.getValue(folder)[0].first // the folder's first track supplies the id
        // A root-level cover gets the bare file name, with no leading slash.
        val name = if (folder.isEmpty()) cover.coverFileName() else "$folder/${cover.coverFileName()}"
        coverFiles += CoverFileToCreate(name, fileNames, file.id)
    }
    return LibraryDoctorFixPlan(
        check = finding.check,
        status = LibraryDoctorFixPlan.FixStatus.Ready,
        files = files,
        keeper = null,
        coverFiles = coverFiles
    )
}

private fun failed(finding: LibraryDoctorFinding, reason: LibraryDoctorSkipReason): LibraryDoctorFixPlan =
    LibraryDoctorFixPlan(
        check = finding.check,
        status = LibraryDoctorFixPlan.FixStatus.ReportOnly(reason),
        files = emptyList(),
        keeper = null
    )
}
