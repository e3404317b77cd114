/*
 * Builds a folder of small FLAC files with chosen Vorbis comments, then drives one Library Doctor
 * fix through each of its stages. Each stage takes the one before as input: the album report's
 * track-number finding feeds the disk check, both feed the repair plan, the plan's rows feed the
 * controller, and the journal the controller writes feeds the restorer. The controller writes only
 * when unlocked. Tag values are checked by reading each FLAC back with AudioTagWriter.
 */
package app.renlevo.desktop.librarydoctor

import app.renlevo.android.model.Album
import app.renlevo.android.model.ScanStatus
import app.renlevo.android.model.Track
import app.renlevo.android.model.librarydoctor.AlbumIdComparator
import app.renlevo.android.model.librarydoctor.DiskReportBuilder
import app.renlevo.android.model.librarydoctor.LibraryDoctorCheck
import app.renlevo.android.model.librarydoctor.LibraryDoctorFixPlan
import app.renlevo.android.model.librarydoctor.LibraryDoctorRepair
import app.renlevo.android.model.librarydoctor.LibraryDoctorVerdict
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.file.Files
import java.nio.file.Path
import kotlin.io.path.createTempDirectory
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNotNull
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking

/** Library Doctor over a generated music folder: scan, repair, restore. */
class LibraryDoctorFolderTest {

    /** A tiny FLAC: STREAMINFO, Vorbis comments and a few bytes of frame data. */
    private fun writeFlac(file: Path, comments: Map<String, String>) {
        // Creates the album folders on first use, so callers can pass any nested path under root.
        Files.createDirectories(file.parent)
        // The STREAMINFO body is 34 bytes: two 16-bit block sizes, six zero bytes for the frame
        // sizes, the 8-byte packed field, and a 16-byte MD5 filled with the bytes 0..15
        // (2+2+6+8+16=34).
        val streamInfo = ByteBuffer.allocate(34)
            .putShort(4096).putShort(4096).put(ByteArray(6))
            // 44100 Hz, 2 channels, 16 bits, 4096 samples, then the MD5.
            .put(byteArrayOf(0x0A, 0xC4.toByte(), 0x42, 0xF0.toByte(), 0, 0, 0x10, 0)).put(ByteArray(16) { it.toByte() })
            .array()
        val vendor = "test".toByteArray()
        val entries = comments.map { (k, v) -> "$k=$v".toByteArray() }
        // The comment block is little-endian, unlike the FLAC headers: vendor length, vendor,
        // entry count, then each entry's length and KEY=value bytes. Its size is 8 fixed bytes
        // plus the vendor plus 4+length per entry; vendor test with the one entry TITLE=One gives
        // 8+4+4+9=25.
        val vc = ByteBuffer.allocate(8 + vendor.size + entries.sumOf { 4 + it.size }).order(ByteOrder.LITTLE_ENDIAN)
        vc.putInt(vendor.size).put(vendor).putInt(entries.size)
        entries.forEach { vc.putInt(it.size).put(it) }
        // A block header is one byte holding the last-block flag 0x80 ORed with the type, then a
        // 24-bit big-endian length. STREAMINFO is type 0 and not last; the comment block is type 4
        // and last.
        fun header(last: Boolean, type: Int, len: Int) =
            byteArrayOf(((if (last) 0x80 else 0) or type).toByte(), (len shr 16).toByte(), (len shr 8).toByte(), len.toByte())
        Files.write(
            file,
            "fLaC".toByteArray() + header(false, 0, 34) + streamInfo + header(true, 4, vc.capacity()) + vc.array() +
                byteArrayOf(0xFF.toByte(), 0xF8.toByte(), 0x69, 0x18, 0, 0, 0xBF.toByte()) + ByteArray(64) { (it * 7).toByte() },
        )
    }

    @Test
    fun scanListsProblemsRepairWritesTagsAndRestorePutsThemBack() {
        val root = createTempDirectory("doctor-music")
        // The third song has no number. That gap is what the track-number finding and the plan are
        // checked against, and the plan fills it with 3.
        val songs = listOf("01 One.flac" to "1", "02 Two.flac" to "2", "03 Three.flac" to null)
        val tracks = songs.mapIndexed { i, (name, number) ->
            val tags = mutableMapOf("TITLE" to name.drop(3).removeSuffix(".flac"), "ARTIST" to "Band", "ALBUM" to "First", "ALBUMARTIST" to "Band")
            // TRACKNUMBER is written only when a number is given, so the third file has no such
            // tag at all.
            number?.let { tags["TRACKNUMBER"] = it }
            writeFlac(root.resolve("Band/First/$name"), tags)
            // Each Track's path is relative to root and matches where writeFlac put its file.
            Track("t$i", tags.getValue("TITLE"), album = "First", artist = "Band", albumId = "a1", trackNumber = number?.toInt(), path = "Band/First/$name")
        }
        writeFlac(root.resolve("Band/Second/01 Caf.flac"), mapOf("TITLE" to "CafÃ©", "ALBUM" to "Second", "ARTIST" to "Band"))
        // The second album's track goes into the album report only; the disk scan and the plan get
        // just the first album's tracks.
        val odd = Track("t9", "CafÃ©", album = "Second", artist = "Band", albumId = "a2", trackNumber = 1, coverArtId = "c", path = "Band/Second/01 Caf.flac")
        val albums = listOf(Album("a1", "First", artist = "Band"), Album("a2", "Second", artist = "Band", coverArtId = "c"))

        // 1. The scan lists the problems by kind.
        val report = AlbumIdComparator.buildReport(albums, tracks + odd, 0L)
        assertEquals(
            setOf(LibraryDoctorCheck.TRACK_NUMBERS, LibraryDoctorCheck.MISSING_COVER, LibraryDoctorCheck.DAMAGED_TEXT),
            report.findings.map { it.check }.toSet(),
        )

        // 2. The disk check confirms the track-number finding and plans the missing number.
        val finding = report.findingsFor(LibraryDoctorCheck.TRACK_NUMBERS).single()
        // The scan runs with no known tags and without facts. It returns per-track outcomes,
        // folder images and each track id's path on disk.
        val scan = TrackScanner.scanTracks(tracks, root, emptyMap(), includeFacts = false)
        val disk = DiskReportBuilder.buildReport(finding, tracks, scan.outcomes, scan.folderImages, null)
        assertEquals(LibraryDoctorVerdict.CONFIRMED, disk.verdict)
        val plan = LibraryDoctorRepair.planFix(finding, tracks, scan.outcomes, disk)
        assertEquals(LibraryDoctorFixPlan.FixStatus.Ready, plan.status)
        val filePlan = plan.files.single()
        val file = scan.paths.getValue(filePlan.trackId)
        // Plan fields are matched to TagField by enum name; newValue!! requires every change to
        // carry a new value.
        val changes = filePlan.changes.associate { TagField.entries.first { f -> f.name == it.field.name } to it.newValue!! }
        assertEquals(mapOf(TagField.TRACK_NUMBER to "3"), changes)

        // 3. The review shows the planned change. Locked, the write touches nothing; unlocked, it writes the tag,
        // which reads back from the file, and reports the fix.
        val journalFolder = root.resolve(".journal")
        // Collects each reported run kind with its track ids, so the test can check that exactly
        // one Fix run was reported for the planned track.
        val reported = mutableListOf<Pair<LibraryFixRunner.RunKind, List<String>>>()
        val writer = object : LibraryDoctorController.FixWriter {
            // No scan status and no rescan, so the summary below expects scanTriggered to be
            // false.
            override suspend fun fetchScanStatus(): ScanStatus? = null
            override suspend fun requestScan(): Boolean = false
            override fun reportOutcome(kind: LibraryFixRunner.RunKind, trackIds: List<String>, scanBefore: ScanStatus?, scanTriggered: Boolean) {
                reported += kind to trackIds
            }
        }
        val rows = LibraryDoctorController.rowsForPlan(plan, scan.paths, root)
        // Locked: writeFixes sets a batch error, leaves the tag unset and creates no journal
        // folder.
        val locked = LibraryDoctorController(unlockedProvider = { false }, journalFolderProvider = { journalFolder })
        locked.showFindingRows(rows, finding.check, finding)
        runBlocking { locked.writeFixes(writer) }
        assertNotNull(locked.sheet.value.batchError)
        assertEquals(null, AudioTagWriter.readTags(file)[TagField.TRACK_NUMBER])
        assertTrue(Files.notExists(journalFolder))

        // A fresh controller over the same rows; a changeCount of 1 is the one planned tag.
        val controller = LibraryDoctorController(unlockedProvider = { true }, journalFolderProvider = { journalFolder })
        controller.showFindingRows(rows, finding.check, finding)
        assertEquals(1, controller.sheet.value.changeCount)
        runBlocking { controller.writeFixes(writer) }
        assertEquals(LibraryDoctorController.Summary(written = 1, failed = 0, excluded = 0, scanTriggered = false), controller.sheet.value.summary)
        assertEquals("3", AudioTagWriter.readTags(file)[TagField.TRACK_NUMBER])
        assertEquals(listOf<Pair<LibraryFixRunner.RunKind, List<String>>>(LibraryFixRunner.RunKind.Fix(finding) to listOf(filePlan.trackId)), reported)

        // 4. The restore puts back what was changed.
        val entries = TagWriteJournal.listJournals(journalFolder).single().entries
        // The restorer gets the journal's entries, root both as a string and as a path, and a
        // journal on the same folder. Its one Restored outcome removes the track number again, and
        // the file itself stays.
        val results = TagWriteRestorer.restore(entries, root.toString(), root, TagWriteJournal(journalFolder))
        assertEquals(listOf(RestoreOutcome.Restored), results.map { it.outcome })
        assertEquals(null, AudioTagWriter.readTags(file)[TagField.TRACK_NUMBER])
        assertTrue(Files.exists(file))
    }
}
