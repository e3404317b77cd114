package app.renlevo.desktop.update

import java.io.File
import java.io.FileInputStream
import java.security.MessageDigest
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Fetches and verifies the installer a manifest points at.
 *
 * The bytes on disk must hash to exactly what the manifest claimed. A mismatch is deleted
 * unused -- [DownloadResult.NotVerified] never carries a file -- so a caller
 * cannot hand an unverified installer to the OS.
 *
 * [download] writes a version-named file, first as a `.part` file that is renamed
 * only once its size and hash match.
 */
internal class UpdateDownloader(private val http: OkHttpClient) {

	internal companion object {
		/** The installer's file name for [version]. */
		fun fileNameFor(version: String): String = "RenleVo-Setup-$version.exe"

		/** True when [file] is a file of [size] bytes whose SHA-256 is [sha256], compared ignoring case. */
		fun verify(file: File, size: Long, sha256: String): Boolean {
			// The size check comes first, so a wrong-sized file is never hashed.
			if (!file.isFile || file.length() != size) return false
			val digest = MessageDigest.getInstance("SHA-256")
			FileInputStream(file).use { input ->
				val buffer = ByteArray(64 * 1024)
				while (true) {
					val read = input.read(buffer)
					if (read < 0) break
					digest.update(buffer, 0, read)
				}
			}
			return toHex(digest.digest()).equals(sha256, ignoreCase = true)
		}

		/**
		 * Two lower-case digits per byte, e.g. 0x0A, 0xFF -> "0aff".
		 */
		private fun toHex(bytes: ByteArray): String = bytes.joinToString("") { "%02x".format(it) }
	}

	/** GET [url]'s body, capped at 64 KiB; null on any failure, a non-2xx code or a larger body. */
	fun fetchText(url: String): String? = runCatching {
		http.newCall(Request.Builder().url(url).get().build()).execute().use { response ->
			if (!response.isSuccessful) return null
			val body = response.body ?: return null
			// contentLength is -1 when undeclared, so this only rejects a declared oversize. The
			// buffer check below catches the rest.
			if (body.contentLength() > 65_536L) return null
			val source = body.source()
			// Asks for one byte past the cap, so an oversized body shows up as 65_537 buffered
			// bytes without reading all of it.
			source.request(65_537L)
			if (source.buffer.size > 65_536L) return null
			source.buffer.readByteArray().toString(Charsets.UTF_8)
		}
	}.getOrNull()

	/**
	 * Download [manifest]'s installer into [dir], verify it, and
	 * keep it. Every failure mode deletes the partial download, so a Ready result
	 * is the only way a file survives. [onProgress] is 0..1, fired as bytes land.
	 */
	fun download(
		manifest: UpdateManifest,
		dir: File,
		onProgress: (Float) -> Unit,
	): DownloadResult {
		val target = File(dir, fileNameFor(manifest.version))
		val partial = File(dir, "${target.name}.part")
		return try {
			dir.mkdirs()
			// Clears any leftover even when the request fails before the file is opened.
			partial.delete()
			val digest = MessageDigest.getInstance("SHA-256")
			var received = 0L
			http.newCall(Request.Builder().url(manifest.installerUrl).get().build()).execute().use { response ->
				if (!response.isSuccessful) return DownloadResult.Failed("HTTP ${response.code}")
				val body = response.body ?: return DownloadResult.Failed("empty body")
				body.byteStream().use { input ->
					partial.outputStream().use { output ->
						val buffer = ByteArray(64 * 1024)
						var lastReported = -1
						while (true) {
							val read = input.read(buffer)
							if (read < 0) break
							received += read
							if (received > manifest.installerSize) {
								// More bytes than the manifest's size: not this release
								// being served, whatever its hash would be.
								output.close()
								partial.delete()
								return DownloadResult.NotVerified
							}
							digest.update(buffer, 0, read)
							output.write(buffer, 0, read)
							// Oversize exits above, so a zero installerSize never reaches this
							// division.
							val percent = (received * 100 / manifest.installerSize).toInt()
							// Fires at most once per whole percent, so at most 101 times per
							// download.
							if (percent != lastReported) {
								lastReported = percent
								onProgress(received.toFloat() / manifest.installerSize)
							}
						}
					}
				}
			}
			val hex = toHex(digest.digest())
			// Checked again because a short body ends the loop without tripping the size check
			// inside it.
			if (received != manifest.installerSize || hex != manifest.installerSha256) {
				partial.delete()
				DownloadResult.NotVerified
			} else {
				// renameTo does not replace an existing file on Windows.
				target.delete()
				if (!partial.renameTo(target)) {
					partial.delete()
					return DownloadResult.Failed("could not rename the download")
				}
				DownloadResult.Ready(target)
			}
		} catch (e: Exception) {
			partial.delete()
			DownloadResult.Failed(e.message ?: e::class.simpleName.orEmpty())
		}
	}

	sealed interface DownloadResult {
		data class Ready(val installer: File) : DownloadResult
		data object NotVerified : DownloadResult
		data class Failed(val cause: String) : DownloadResult
	}
}
