package app.renlevo.android.model.librarydoctor

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * One album property the doctor reads. Its title comes from [DoctorMessages].
 */
@Serializable
enum class AlbumKeyField(val rawValue: String) {
    /**
     * Each SerialName matches its rawValue, so the serialized form equals rawValue. Change both
     * together or they will disagree.
     */
    @SerialName("musicBrainzID") MUSIC_BRAINZ_ID("musicBrainzID"),
    @SerialName("releaseDate") RELEASE_DATE("releaseDate"),
    @SerialName("version") VERSION("version"),
    @SerialName("artistID") ARTIST_ID("artistID");

    /**
     * The title is looked up on every read and not cached, so it always follows the current
     * DoctorMessages.instance.
     */
    val title: String get() = DoctorMessages.instance.fieldLabel(this)
}
