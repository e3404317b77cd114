package app.renlevo.desktop.librarydoctor

/**
 * Rewords macOS terms in a message for the running system: on Linux only the macOS
 * names are replaced; elsewhere the Trash also becomes the Recycle Bin.
 *
 * [osName] defaults to the `os.name` system property.
 */
fun localizeMessage(message: String, osName: String? = System.getProperty("os.name")): String {
    // The macOS names are replaced on every system, Linux included.
    val normalized = message
        .replace("macOS did not", "The system did not")
        .replace("macOS Trash", "Trash")
    // A missing `os.name` reads as empty, so it takes the non-Linux path.
    val os = osName.orEmpty().lowercase()
    val isLinux = os.contains("linux")
    if (isLinux) return normalized

    // The Write History phrases are replaced first; the Trash in their new wording then also
    // becomes the Recycle Bin, as in "from the Recycle Bin".
    return normalized
        .replace(", and Write History can move it back", ", and you can move it back from there")
        .replace(
            ", and Write History can move the files back",
            ", and you can move the files back from the Trash",
        )
        .replace(
            "Write History can move the files back.",
            "You can move the files back from the Trash.",
        )
        .replace("Trash", "Recycle Bin")
}
