/*
 * Builds the user-facing lines that offer to carry settings over from a server candidate.
 * summaryText names each kind of setting the candidate holds, in a fixed order, and promptText
 * asks the short question naming its host.
 */
package app.renlevo.desktop.data

import app.renlevo.android.model.ServerCandidateFinder

/**
 * User-facing copy offering to bring settings over from a server candidate.
 */
fun summaryText(candidate: ServerCandidateFinder.Candidate): String {
    val parts = mutableListOf<String>()
    if (candidate.mirroredPlaylists > 0) {
        parts.add(
            if (candidate.mirroredPlaylists == 1) "1 playlist set to Mirror offline"
            else "${candidate.mirroredPlaylists} playlists set to Mirror offline",
        )
    }
    if (candidate.hasLibrarySelection) parts.add("your library selection")
    if (candidate.hasDownloadOwnership) parts.add("which downloads belong to which playlist")

    // The parts are comma-joined, so for example one mirrored playlist plus a library selection
    // reads "1 playlist set to Mirror offline, your library selection".
    return "Same user, new address. RenleVo can bring over ${parts.joinToString(", ")} from ${candidate.host}."
}

fun promptText(candidate: ServerCandidateFinder.Candidate): String =
    "Bring over your settings from ${candidate.host}?"
