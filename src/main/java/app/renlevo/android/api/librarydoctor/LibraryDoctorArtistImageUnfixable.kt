package app.renlevo.android.api.librarydoctor

import app.renlevo.android.model.librarydoctor.LibraryDoctor

/** An artist whose image was left as found, with the reason. */
data class LibraryDoctorArtistImageUnfixable(
    val artistId: String,
    val artistName: String,
    val folder: String,
    val status: ArtistImageStatus,
    val refusal: LibraryDoctor.Refusal,
)
