package app.renlevo.desktop.librarydoctor

import app.renlevo.android.model.librarydoctor.LibraryDoctorRelease

/** Looks releases up for the Library Doctor. */
interface ReleaseService {
    /**
     * Returns one release; a throw counts as this name finding nothing.
     */
    suspend fun lookupRelease(album: String): LibraryDoctorRelease

    suspend fun searchReleases(album: String, artist: String, limit: Int): List<LibraryDoctorRelease>
}
