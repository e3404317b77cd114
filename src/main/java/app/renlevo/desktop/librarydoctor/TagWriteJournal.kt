package app.renlevo.desktop.librarydoctor

import java.nio.ByteBuffer
import java.nio.channels.FileChannel
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.nio.file.StandardOpenOption
import java.time.Instant
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json

/**
 * An open, append-only safety journal for one write run. After EVERY append the whole JSON
 * array is written to a sibling temp file, force-flushed, and moved into place with
 * REPLACE_EXISTING and ATOMIC_MOVE - same-directory, so it never spans a filesystem boundary.
 * Therefore a batch that is interrupted leaves a journal on disk holding every entry that
 * was already appended.
 */
open class TagWriteJournal internal constructor(directory: Path, now: Instant = Instant.now()) {

    /** Where the journal lands; chosen at creation, while the file may not exist yet. */
    val file: Path = run {
        Files.createDirectories(directory)
        val stamp = stampFormatter.format(now)
        fun nameFor(round: Int): Path {
            // Stamps have one-second resolution. Runs in the same second get journal-<stamp>.json,
            // then journal-<stamp>-2.json, -3 and so on.
            val suffix = if (round == 1) "" else "-$round"
            return directory.resolve("journal-$stamp$suffix.json")
        }
        var round = 1
        val claimed: Path
        // Concurrent writers in one process must not be handed the same file name: track
        // claimed paths as well as checking the filesystem, because each journal file
        // appears only with its first append.
        synchronized(claimedPaths) {
            var candidate = nameFor(round)
            // Uses the absolute form, so a relative and an absolute path to the same folder count
            // as one name.
            while (Files.exists(candidate) || candidate.toAbsolutePath().toString() in claimedPaths) {
                round++
                candidate = nameFor(round)
            }
            // Claims are never released, so a name is not handed out twice in this process, even
            // after its file is deleted.
            claimedPaths += candidate.toAbsolutePath().toString()
            claimed = candidate
        }
        claimed
    }

    val fileName: String get() = file.fileName.toString()

    private val entries = mutableListOf<TagWriteJournalEntry>()
    private val lock = Any()

    /**
     * Records a finished entry and persists the journal atomically. Throws if the journal
     * cannot be written.
     */
    open fun append(entry: TagWriteJournalEntry) {
        // Appends are serialized so the list and the file written from it stay in step.
        synchronized(lock) {
            entries += entry
            try {
                val payload = json.encodeToString(
                    ListSerializer(TagWriteJournalEntry.serializer()), entries,
                ).toByteArray(Charsets.UTF_8)
                // The leading dot and the .tmp ending keep listJournals from ever picking up this
                // file.
                val temp = file.resolveSibling(".${file.fileName}.tmp")
                FileChannel.open(
                    temp, StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING,
                    StandardOpenOption.WRITE,
                ).use { channel ->
                    val buffer = ByteBuffer.wrap(payload)
                    while (buffer.hasRemaining()) channel.write(buffer)
                    // Data and metadata reach storage before the move, so the journal is never
                    // replaced by a half-written file.
                    channel.force(true)
                }
                Files.move(
                    temp, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE,
                )
            } catch (e: Exception) {
                // Drops only the entry just added, so a retry does not record it twice. The
                // journal on disk still holds the earlier entries.
                entries.removeAt(entries.lastIndex) // keep memory and disk in agreement
                throw e
            }
        }
    }

    companion object {
        /**
         * Shared by every instance. Access is guarded by synchronizing on the set itself.
         */
        private val claimedPaths = HashSet<String>()

        private val stampFormatter = DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss")
            .withZone(ZoneOffset.UTC)
        private val isoFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'")
            .withZone(ZoneOffset.UTC)

        /**
         * ignoreUnknownKeys lets read accept entries that carry extra fields.
         */
        private val json = Json { prettyPrint = true; ignoreUnknownKeys = true }

        /** The shared JSON configuration of every journal reader and writer. */
        fun json(): Json = json

        /** The current time in the journal's ISO form. */
        fun timestamp(): String = isoFormatter.format(Instant.now())

        /**
         * Throws on a missing or malformed file; listJournals swallows that and skips the file.
         */
        fun read(path: Path): List<TagWriteJournalEntry> =
            json.decodeFromString(
                ListSerializer(TagWriteJournalEntry.serializer()), Files.readString(path),
            )

        /** Journals in the directory, newest first; unreadable and empty files are skipped. */
        fun listJournals(directory: Path): List<TagWriteJournalFile> =
            if (!Files.isDirectory(directory)) emptyList() else
                Files.list(directory).use { stream ->
                    stream.filter { it.fileName.toString().let { n ->
                        n.startsWith("journal-") && n.endsWith(".json")
                    } }.toList()
                }
                    .mapNotNull { path ->
                        runCatching { TagWriteJournalFile(path, read(path)) }.getOrNull()
                            ?.takeIf { it.entries.isNotEmpty() }
                    }
                    .sortedWith(
                        compareByDescending<TagWriteJournalFile> { it.date ?: "" }
                            .thenByDescending { it.path.fileName.toString() },
                    )
    }
}
