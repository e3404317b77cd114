package app.renlevo.desktop.librarydoctor

/**
 * Makes messages worded for macOS read like they do on other computers: "on this Mac" becomes "on this
 * computer", and "On your computer, Check Files" goes out as just "Check Files".
 */
object MacWordingFilter {
fun sanitize(message: String): String =
    message
        .replace("on this Mac", "on this computer")
        .replace("this Mac", "this computer")
        .replace("On your computer, Check Files", "Check Files")
        .wordingForUser()

/** The message worded for the running system ([localizeMessage]). */
private fun String.wordingForUser(): String = localizeMessage(this)
}
