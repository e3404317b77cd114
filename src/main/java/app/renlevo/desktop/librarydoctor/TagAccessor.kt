/*
 * Reads and writes an audio file's text fields and pictures on the in-memory AudioFile. Reads use
 * the file's existing tag and turn library errors and empty values into null; writes take the tag,
 * creating a default one when the file has none.
 */
package app.renlevo.desktop.librarydoctor

import org.jaudiotagger.audio.AudioFile
import org.jaudiotagger.tag.FieldKey
import org.jaudiotagger.tag.Tag
import org.jaudiotagger.tag.flac.FlacTag
import org.jaudiotagger.tag.images.ArtworkFactory
import org.jaudiotagger.tag.vorbiscomment.VorbisCommentTag

/**
 * The tag fields and front cover of an [AudioFile], through jaudiotagger. Fields with a jaudiotagger
 * key go through it in every format; the others are Vorbis comments, so only FLAC and Ogg carry them.
 */
internal object TagAccessor {
    private val keys: Map<TagField, FieldKey> = mapOf(
        TagField.TITLE to FieldKey.TITLE,
        TagField.ARTIST to FieldKey.ARTIST,
        TagField.ALBUM to FieldKey.ALBUM,
        TagField.ALBUM_ARTIST to FieldKey.ALBUM_ARTIST,
        TagField.GENRE to FieldKey.GENRE,
        TagField.YEAR to FieldKey.YEAR,
        TagField.TRACK_NUMBER to FieldKey.TRACK,
        TagField.DISC_NUMBER to FieldKey.DISC_NO,
        TagField.MUSICBRAINZ_ALBUM_ID to FieldKey.MUSICBRAINZ_RELEASEID,
        TagField.COMPILATION to FieldKey.IS_COMPILATION,
        TagField.TRACK_TOTAL to FieldKey.TRACK_TOTAL,
        TagField.DISC_TOTAL to FieldKey.DISC_TOTAL,
        TagField.ORIGINAL_DATE to FieldKey.ORIGINALRELEASEDATE,
        TagField.ALBUM_ARTISTS to FieldKey.ALBUM_ARTISTS,
        TagField.ARTISTS to FieldKey.ARTISTS,
    )

    /** Vorbis comment names of the fields without a jaudiotagger key. */
    private val vorbisNames: Map<TagField, String> = mapOf(
        TagField.RELEASE_DATE to "RELEASEDATE",
        TagField.ALBUM_VERSION to "ALBUMVERSION",
        TagField.YEAR_TAG to "YEAR",
        TagField.ALBUM_ARTIST_ALIAS to "ALBUM ARTIST",
    )

    /**
     * A FLAC tag holds its Vorbis comment inside; every other tag gives null, so Vorbis-only
     * fields are skipped there.
     */
    private fun vorbis(tag: Tag?): VorbisCommentTag? = when (tag) {
        is FlacTag -> tag.vorbisCommentTag
        is VorbisCommentTag -> tag
        else -> null
    }

    private fun hasVorbis(format: AudioFormat) = format == AudioFormat.FLAC || format == AudioFormat.OGG_VORBIS

    /**
     * Example: YEAR_TAG has no jaudiotagger key, so it is supported for FLAC and OGG_VORBIS but
     * for no other format.
     */
    fun supportsField(format: AudioFormat, field: TagField): Boolean =
        field in keys || (field in vorbisNames && hasVorbis(format))

    private fun read(tag: Tag?, field: TagField): String? {
        if (tag == null) return null
        // The two maps share no field, so only one lookup ever applies; an exception while reading
        // counts as no value.
        val value = keys[field]?.let { runCatching { tag.getFirst(it) }.getOrNull() }
            ?: vorbisNames[field]?.let { name -> vorbis(tag)?.let { runCatching { it.getFirst(name) }.getOrNull() } }
        // Absent and empty fields both come back as null.
        return value?.takeIf { it.isNotEmpty() }
    }

    fun readFields(audioFile: AudioFile, format: AudioFormat): Map<TagField, String?> {
        val tag = audioFile.tag
        // Every TagField gets an entry; a field the format can't carry maps to null without being
        // read.
        return TagField.entries.associateWith { if (supportsField(format, it)) read(tag, it) else null }
    }

    /**
     * Unlike readFields, no supportsField check is made; true only when read finds a non-empty
     * value.
     */
    fun hasField(audioFile: AudioFile, format: AudioFormat, field: TagField): Boolean = read(audioFile.tag, field) != null

    fun writeFields(audioFile: AudioFile, format: AudioFormat, fields: Map<TagField, String?>, removing: Set<TagField>) {
        val tag = audioFile.tagOrCreateAndSetDefault
        // Removals run before sets, so a field that is both removed and given a value ends with
        // the new value.
        for (field in removing) {
            keys[field]?.let { runCatching { tag.deleteField(it) } }
            vorbisNames[field]?.let { name -> vorbis(tag)?.deleteField(name) }
        }
        for ((field, value) in fields) {
            // A null value leaves the field as it is; clearing goes through removing.
            if (value == null) continue
            val key = keys[field]
            // Without a Vorbis comment the ?. skips the call, so a Vorbis-only field's value is
            // dropped.
            if (key != null) tag.setField(key, value)
            else vorbis(tag)?.setField(vorbisNames.getValue(field), value)
        }
    }

    /** The first picture, with how many pictures the file holds; null when it holds none. */
    fun readCover(audioFile: AudioFile, format: AudioFormat): EmbeddedCover? {
        val artworks = audioFile.tag?.artworkList.orEmpty()
        // Only the first picture is offered; if it has no bytes the result is null even when later
        // pictures have some.
        val first = artworks.firstOrNull() ?: return null
        val data = first.binaryData ?: return null
        return EmbeddedCover(data, first.mimeType?.takeIf { it.isNotEmpty() }, artworks.size)
    }

    fun writeCover(audioFile: AudioFile, format: AudioFormat, data: ByteArray, mimeType: String) {
        val tag = audioFile.tagOrCreateAndSetDefault
        val artwork = ArtworkFactory.getNew()
        artwork.binaryData = data
        artwork.mimeType = mimeType
        artwork.pictureType = 3
        runCatching { artwork.setImageFromData() }
        // Old pictures are deleted first, so the file ends with this one picture.
        tag.deleteArtworkField()
        tag.setField(artwork)
    }

    /** Removes every picture. */
    fun clearTags(audioFile: AudioFile, format: AudioFormat) {
        // A file without a tag is left alone; text fields are kept.
        audioFile.tag?.deleteArtworkField()
    }
}
