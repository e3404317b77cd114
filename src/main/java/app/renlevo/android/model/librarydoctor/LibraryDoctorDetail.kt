/*
 * Holds the kind-specific detail data for a library doctor finding as a closed set of six
 * serializable variants. Because kotlinx.serialization writes each variant's @SerialName string as
 * the type discriminator, renaming one stops earlier encoded payloads from decoding.
 */
package app.renlevo.android.model.librarydoctor

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Detail payload for a library doctor finding, serialized polymorphically
 * by each subclass's serial name.
 */
@Serializable
sealed class LibraryDoctorDetail {

    @Serializable
    @SerialName("compilation")
    data class Compilation(
        val parts: List<LibraryDoctorAlbumPart>,
        val flaggedCount: Int,
    ) : LibraryDoctorDetail()

    /**
     * The keeper album is identified by its id string, and the differing fields are kept next to
     * the proposed key values.
     */
    @Serializable
    @SerialName("split")
    data class Split(
        val parts: List<LibraryDoctorAlbumPart>,
        val differing: List<AlbumKeyField>,
        val proposal: List<AlbumKeyProposal>,
        val keeperAlbumId: String,
    ) : LibraryDoctorDetail()

    @Serializable
    @SerialName("duplicates")
    data class Duplicates(
        val parts: List<LibraryDoctorAlbumPart>,
        val copies: Int,
    ) : LibraryDoctorDetail()

    /**
     * Both counts are stored exactly as supplied, with no bounds check between them.
     */
    @Serializable
    @SerialName("missingCover")
    data class MissingCover(
        val trackCount: Int,
        val tracksWithPicture: Int,
        val albumHasCover: Boolean,
    ) : LibraryDoctorDetail()

    @Serializable
    @SerialName("damagedText")
    data class DamagedText(
        val samples: List<DamagedTextSample>,
    ) : LibraryDoctorDetail()

    @Serializable
    @SerialName("trackNumbers")
    data class TrackNumbers(
        val problems: List<TrackNumberProblem>,
    ) : LibraryDoctorDetail()
}
