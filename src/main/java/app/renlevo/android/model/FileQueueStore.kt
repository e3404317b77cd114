/*
 * Stores one queue id as text in a file named after a server key inside the given directory.
 * fileNameFor turns the key into a name of ASCII letters, digits and escapes, and shortens long
 * keys with a hash suffix. Reads return null if the file is missing or cannot be read. Writes go
 * through a temp file that is then renamed, and any failure is ignored.
 */
package app.renlevo.android.model

import java.io.File

class FileQueueStore(
    directory: File,
    serverKey: String
) : QueueIdStore {

    private val file = File(directory, fileNameFor(serverKey))

    override var queueId: String?
        get() = runCatching { file.takeIf { it.isFile }?.readText() }.getOrNull()
        set(queueId) { runCatching {
            file.parentFile?.mkdirs()
            val tempFile = File(file.parentFile, file.name + ".tmp")
            // A null id is written as empty text, so a later read returns an empty string rather
            // than null.
            tempFile.writeText(queueId.orEmpty())
            // If renaming over the existing file fails, the old file is removed and the rename is
            // tried once more; a second failure is swallowed.
            if (!tempFile.renameTo(file)) {
                file.delete()
                tempFile.renameTo(file)
            }
        } }

    companion object {
        /**
         * Each UTF-8 byte, masked to 0..255, is xored in and then multiplied, with 64-bit overflow
         * wrapping.
         */
        fun fnv1aHash(value: String): Long {
            var hash = -0x340d631b7bdddcdbL
            for (byte in value.toByteArray(Charsets.UTF_8)) {
                hash = hash xor (byte.toLong() and 0xFF)
                hash *= 0x100000001b3L
            }
            return hash
        }

        fun fileNameFor(serverKey: String): String {
            val safeKey = buildString {
                var index = 0
                while (index < serverKey.length) {
                    val codePoint = serverKey.codePointAt(index)
                    // Only ASCII letters and digits are kept; every other code point becomes its
                    // uppercase hex between underscores, e.g. "my.server:80" becomes
                    // "my_2E_server_3A_80".
                    if (codePoint < 0x80 && Character.isLetterOrDigit(codePoint)) {
                        appendCodePoint(codePoint)
                    } else {
                        append('_')
                        append(Integer.toHexString(codePoint).uppercase()).append('_')
                    }
                    index += Character.charCount(codePoint)
                }
            }
            val normalized = if (safeKey.length <= 200) {
                safeKey
            } else {
                // The hash of the full original key keeps long keys that share their first 200
                // escaped characters apart.
                safeKey.take(200) + "_" + java.lang.Long.toUnsignedString(fnv1aHash(serverKey))
            }
            return "queues-$normalized.json"
        }
    }
}
