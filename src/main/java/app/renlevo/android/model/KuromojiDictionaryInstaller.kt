package app.renlevo.android.model

import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.security.DigestInputStream
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import java.util.zip.ZipInputStream

/**
 * Installs the Kuromoji 0.9.0 IPADIC dictionary from a zip archive into
 * app-managed storage, after verifying the archive's SHA-256.
 *
 * The archive may contain only the required ".bin" files; any other
 * file entry fails the install. The dictionary is moved into place only
 * after every required file is unpacked, and a ".complete" marker holding
 * the checksum is written, so an interrupted install is never mistaken
 * for a complete one by isInstalled().
 */
object KuromojiDictionaryInstaller {

    // Files the installed dictionary must contain.
    val requiredFiles = listOf(
        "characterDefinitions.bin",
        "connectionCosts.bin",
        "doubleArrayTrie.bin",
        "tokenInfoDictionary.bin",
        "tokenInfoFeaturesMap.bin",
        "tokenInfoPartOfSpeechMap.bin",
        "tokenInfoTargetMap.bin",
        "unknownDictionary.bin",
    )

    fun dictionaryDir(baseDir: File): File = File(baseDir, "kuromoji-ipadic-0.9.0")

    fun isInstalled(baseDir: File): Boolean {
        val dir = dictionaryDir(baseDir)
        return File(dir, ".complete").isFile && requiredFiles.all { File(dir, it).isFile }
    }

    @Throws(IOException::class, NoSuchAlgorithmException::class)
    fun install(
        baseDir: File,
        expectedSha256: String,
        openArchive: () -> InputStream,
    ): File {
        if (!baseDir.isDirectory && !baseDir.mkdirs()) {
            throw IOException("cannot create $baseDir")
        }

        val partFile = File(baseDir, "kuromoji-ipadic-0.9.0.zip.part")
        val temporaryDir = File(baseDir, "kuromoji-ipadic-0.9.0.tmp")
        try {
            val digest = MessageDigest.getInstance("SHA-256")
            // The digest is updated as the bytes are copied, so the part file holds exactly the
            // hashed bytes. The zip is then read from that file, not from a reopened archive.
            DigestInputStream(openArchive(), digest).use { input ->
                FileOutputStream(partFile).use { output ->
                    input.copyTo(output)
                }
            }

            // The digest is rendered as lowercase hex; the comparison ignores case, so an
            // uppercase expected value also matches.
            val actualSha256 = digest.digest().joinToString("") { "%02x".format(it) }
            if (!actualSha256.equals(expectedSha256, ignoreCase = true)) {
                throw IOException("dictionary checksum $actualSha256, expected $expectedSha256")
            }

            // This clears leftovers from an interrupted earlier run, so stale files cannot satisfy
            // the missing check.
            temporaryDir.deleteRecursively()
            temporaryDir.mkdirs()

            ZipInputStream(FileInputStream(partFile)).use { zip ->
                while (true) {
                    val entry = zip.nextEntry ?: break
                    if (!entry.isDirectory) {
                        // Names must match exactly, so entries in subfolders fail. Only fixed file
                        // names are written, which keeps every output inside temporaryDir.
                        if (entry.name !in requiredFiles) {
                            throw IOException("unexpected entry ${entry.name}")
                        }
                        // A repeated entry name overwrites the earlier file.
                        FileOutputStream(File(temporaryDir, entry.name)).use { output ->
                            zip.copyTo(output)
                        }
                    }
                }
            }
            val missing = requiredFiles.filter { !File(temporaryDir, it).isFile }
            if (missing.isNotEmpty()) {
                throw IOException("dictionary is missing $missing")
            }
            // The marker is written only after every required file exists, so isInstalled sees it
            // only for a full unpack.
            File(temporaryDir, ".complete").writeText(expectedSha256)

            val directory = dictionaryDir(baseDir)
            // The old dictionary is removed first. If the rename then fails, isInstalled returns
            // false until the next install.
            directory.deleteRecursively()
            if (!temporaryDir.renameTo(directory)) {
                throw IOException("cannot move the dictionary into $directory")
            }
            return directory
        } finally {
            // This also runs on success; after the rename, temporaryDir no longer exists.
            partFile.delete()
            temporaryDir.deleteRecursively()
        }
    }
}
