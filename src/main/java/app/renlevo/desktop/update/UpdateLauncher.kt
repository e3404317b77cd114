package app.renlevo.desktop.update

import java.io.File
import java.nio.file.Path
import java.nio.file.Paths

/**
 * Runs an installer silently and starts the app again after it.
 *
 * [buildRestartCommand] wraps the launch in a short delay, and [findExecutable]
 * reads the executable's location off the running process before falling back
 * to the default install directory.
 */
internal object UpdateLauncher {
	val starter: (List<String>) -> Unit = ::launchDetached

	fun buildRestartCommand(installer: File, restarted: File): List<String> {
		val command = buildString {
			append("ping -n 3 127.0.0.1 >nul")  // ~2 s before the installer runs
			// cmd runs each step after `&` once the previous one ends, whatever its exit code.
			append(" & ").append(installer.quoted()).append(" /S")
			// start reads its first quoted argument as the window title, so the empty title keeps
			// the exe path from being taken as one.
			append(" & start \"\" ").append(restarted.quoted())
		}
		// cmd /c strips the outer quote pair, leaving the inner quoted paths intact.
		return listOf("cmd.exe", "/c", "\"$command\"")
	}

	private fun File.quoted(): String {
		// A quote inside the path would end the quoting early.
		require('"' !in path) { "a Windows path cannot contain a double quote: $path" }
		return "\"$path\""
	}

	/** The work directory for update downloads, under [tmpDir]. */
	fun updateDir(tmpDir: String = System.getProperty("java.io.tmpdir").orEmpty()): File {
		return File(tmpDir, "RenleVo-update")
	}

	/**
	 * Where the installed `RenleVo.exe` is: the launch4j exe file when [isUsable]
	 * accepts it, else the one beside this process's jar when [isUsable] accepts it,
	 * else the default install directory under [localAppData], or under
	 * [userHome]'s `AppData\Local` when that is not set.
	 */
	fun findExecutable(
		exeProperty: String? = System.getProperty("launch4j.exefile"),
		jarPath: Path? = ownJarPath(),
		localAppData: String? = System.getenv("LOCALAPPDATA"),
		userHome: String = System.getProperty("user.home").orEmpty(),
		isUsable: (File) -> Boolean = File::isFile,
	): File {
		// A set property naming an unusable file falls through to the jar lookup.
		if (!exeProperty.isNullOrBlank()) File(exeProperty).let { if (isUsable(it)) return it }
		val appDirectory = jarPath?.parent
		if (appDirectory != null) appDirectory.resolve("RenleVo.exe").toFile().let { if (isUsable(it)) return it }
		// This fallback and the one below skip isUsable, so the returned file may not exist.
		if (!localAppData.isNullOrBlank()) return Paths.get(localAppData).resolve("Programs").resolve("RenleVo").resolve("RenleVo.exe").toFile()
		val defaultLocalAppData = Paths.get(userHome, "AppData", "Local")
		return defaultLocalAppData.resolve("Programs").resolve("RenleVo").resolve("RenleVo.exe").toFile()
	}

	/** Where this process's own jar is, or null when it cannot be determined or is not a jar. */
	private fun ownJarPath(): Path? = runCatching {
		val location = UpdateLauncher::class.java.protectionDomain?.codeSource?.location ?: return null
		val path = Paths.get(location.toURI())
		// A class directory rather than a jar yields null.
		if (path.fileName?.toString()?.endsWith(".jar", ignoreCase = true) == true) path else null
	}.getOrNull()

	private fun launchDetached(command: List<String>) {
		// Discarded streams leave no pipe open between this process and the child.
		ProcessBuilder(command).redirectOutput(ProcessBuilder.Redirect.DISCARD).redirectError(ProcessBuilder.Redirect.DISCARD).start()
	}
}
