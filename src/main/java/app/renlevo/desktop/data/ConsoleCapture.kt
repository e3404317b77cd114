package app.renlevo.desktop.data

import app.renlevo.android.model.diag.DiagChannel
import app.renlevo.android.model.diag.DiagLog
import app.renlevo.android.model.diag.LogBuffer
import java.io.File
import java.io.OutputStream
import java.io.PrintStream

/**
 * Console'a (stdout ve stderr) yazılan satırları yakalar; açık kanallara ait satırları
 * bellekteki tampona alır. Rapor istendiğinde tampon bir dosyaya yazılır.
 */
object ConsoleCapture {
    // Yakalanan satırların bellekteki tamponu.
    private val channels = LogBuffer()

    // Açık kanalların anahtarları. Boş set ise hiçbir satır tutulmaz.
    @Volatile private var enabledChannels: Set<String> = emptySet()

    /**
     * An empty set also clears the buffer, so lines kept earlier cannot reach a later report.
     */
    fun setEnabledChannels(channelIds: Set<String>) {
        enabledChannels = channelIds
        if (channelIds.isEmpty()) channels.clear()
    }

    @Volatile private var reportName: String? = null
    @Volatile private var reportContact: String? = null
    fun setReportInfo(name: String?, contact: String?) { reportName = name; reportContact = contact }
    fun hasEnabledChannels() = enabledChannels.isNotEmpty()

    /**
     * Synchronized with the flag below, so two calls cannot both wrap. A second wrap would record
     * every line twice.
     */
    @Synchronized
    fun redirectStreams() {
        if (redirected) return
        redirected = true
        // The originals are kept so each wrapper passes bytes on to the real console.
        val originalOut = System.out
        System.setOut(wrapStream(originalOut))
        val originalErr = System.err
        System.setErr(wrapStream(originalErr))
    }

    private var redirected = false

    // Her akış için tek satırlık bir StringBuilder yeterli; satır sonu (\n) geldiğinde
    // satırı işliyoruz.
    private fun wrapStream(stream: PrintStream): PrintStream {
        val buf = StringBuilder()
        val wrapper = object : OutputStream() {
            // Bellek dolmaması için tek satır üst sınırı; normal loglar çok daha kısadır.
            private val maxLineLen = 4_000

            override fun write(b: Int) {
                // Forwarded before any filtering, so console output looks the same whether or not
                // capture is on.
                stream.write(b) // orijinal akışa da yaz
                if (!hasEnabledChannels()) {
                    // Hiçbir kanal izlenmiyor: hiçbir satırı biriktirme; arabellekte kalan
                    // önceki kırık satıra yeni byte'ları eklemeyi de durdur.
                    if (buf.isNotEmpty()) buf.setLength(0)
                    return
                }
                appendChar(b)
            }

            private fun appendChar(b: Int) {
                // Each byte is kept as one char (0-255) and the line is decoded as UTF-8 at '\n'.
                val ch = (b and 0xFF).toChar()
                when {
                    ch == '\n' -> {
                        logChannelLine(String(ByteArray(buf.length) { buf[it].code.toByte() }, Charsets.UTF_8))
                        buf.setLength(0)
                    }
                    // Dropping '\r' makes CRLF and LF endings give the same line.
                    ch == '\r' -> Unit
                    // Past 4,000 bytes the rest is dropped, and the cut line is still recorded at
                    // the next '\n'.
                    buf.length < maxLineLen -> buf.append(ch)
                    // üst sınırı aşan karakterler atılır
                }
            }

            override fun write(b: ByteArray, off: Int, len: Int) {
                stream.write(b, off, len)
                if (!hasEnabledChannels()) {
                    if (buf.isNotEmpty()) buf.setLength(0)
                    return
                }
                for (i in off until off + len) appendChar(b[i].toInt())
            }

            override fun flush() = stream.flush()
        }
        // Autoflush makes println flush through to the original stream straight away.
        return PrintStream(wrapper, true, Charsets.UTF_8)
    }

    private fun logChannelLine(line: String) {
        if (line.isBlank()) return
        // Kanal etiketi olmayan satırlar her zaman saklanır; kapalı bir kanalın satırı
        // yalnız isConnectError tutarsa saklanır.
        val channel = DiagChannel.fromLogTag(line)
        // A line with no channel tag (null) is always kept.
        if (channel != null && channel.key !in enabledChannels && !DiagChannel.isConnectError(channel, line)) return
        channels.add(System.currentTimeMillis(), channel, line)
    }

    /**
     * Tampondaki satırları, açık kanalların listesiyle birlikte bir rapor dosyasına yazar
     * (varsa ~/Downloads, yoksa ev dizini). Tampon boşsa null döner.
     */
    fun writeReport(version: String): File? {
        val now = System.currentTimeMillis()
        val entries = channels.snapshot()
        if (entries.isEmpty()) return null
        // Each volatile field is read once, so the payload uses one value even if setReportInfo
        // runs meanwhile.
        val name = reportName
        val contact = reportContact
        val payload = DiagLog.renderLog(
            entries,
            now,
            name,
            contact,
            listOf(
                "RenleVo Linux $version on ${System.getProperty("os.name")} ${System.getProperty("os.arch")}" +
                    ", Java ${System.getProperty("java.version")}",
                "Channels on: ${
                    DiagChannel.entries
                        .filter { it.key in enabledChannels }
                        .joinToString(", ") { it.label }.ifEmpty { "none" }
                }",
                "",
            ),
            { it.key in enabledChannels },
        )
        val home = File(System.getProperty("user.home"))
        val downloads = File(home, "Downloads")
        // Downloads is used only if it exists as a directory; nothing is created.
        val dir = downloads.takeIf { it.isDirectory } ?: home
        val file = File(dir, DiagLog.logFileName(now))
        file.writeText(payload)
        return file
    }

}
