/*
 * Declares the libVLC C functions that JNA binds by method name when LibVlcLoader loads the
 * library, so each name and parameter list must match the native export. Pointer values are opaque
 * native handles for the instance, media, player, equalizer, output lists and event managers. A
 * usual sequence creates an instance, then a media and a player, attaches the media and plays, and
 * each handle goes back through its matching release call. Nullable returns mark calls whose
 * native result can be NULL.
 */
package app.renlevo.desktop.player.libvlc

import com.sun.jna.Library
import com.sun.jna.Pointer

interface LibVlc : Library {
    fun libvlc_new(argc: Int, argv: Array<String>): Pointer?

    fun libvlc_release(instance: Pointer)

    fun libvlc_media_new_location(instance: Pointer, mrl: String): Pointer?

    fun libvlc_media_add_option(media: Pointer, option: String)

    fun libvlc_media_release(media: Pointer)

    fun libvlc_media_event_manager(media: Pointer): Pointer?

    fun libvlc_media_player_get_media(mediaPlayer: Pointer): Pointer?

    fun libvlc_media_get_meta(media: Pointer, metaType: Int): Pointer?

    fun libvlc_free(pointer: Pointer)

    fun libvlc_media_player_new(instance: Pointer): Pointer?

    fun libvlc_media_player_release(mediaPlayer: Pointer)

    fun libvlc_media_player_set_media(mediaPlayer: Pointer, media: Pointer?)

    /**
     * Returns 0 when playback starts and -1 on error.
     */
    fun libvlc_media_player_play(mediaPlayer: Pointer): Int

    /**
     * A nonzero value pauses and 0 resumes.
     */
    fun libvlc_media_player_set_pause(mediaPlayer: Pointer, pause: Int)

    fun libvlc_media_player_stop(mediaPlayer: Pointer)

    fun libvlc_media_player_get_time(mediaPlayer: Pointer): Long

    fun libvlc_media_player_get_length(mediaPlayer: Pointer): Long

    fun libvlc_media_player_is_seekable(mediaPlayer: Pointer): Int

    fun libvlc_media_player_set_time(mediaPlayer: Pointer, timeMs: Long)

    fun libvlc_media_player_set_position(mediaPlayer: Pointer, position: Float)

    /**
     * Both overloads map to the same exported symbol, so only the one matching the loaded
     * library's C signature passes its arguments correctly.
     */
    fun libvlc_media_player_set_position(mediaPlayer: Pointer, position: Double, fast: Boolean): Int

    fun libvlc_media_player_get_state(mediaPlayer: Pointer): Int

    fun libvlc_media_player_event_manager(mediaPlayer: Pointer): Pointer?

    fun libvlc_audio_set_volume(mediaPlayer: Pointer, volume: Int): Int

    fun libvlc_audio_equalizer_new(): Pointer?

    fun libvlc_audio_equalizer_release(equalizer: Pointer)

    fun libvlc_audio_equalizer_get_band_count(): Int

    fun libvlc_audio_equalizer_set_preamp(equalizer: Pointer, preampDb: Float): Int

    fun libvlc_audio_equalizer_set_amp_at_index(equalizer: Pointer, ampDb: Float, index: Int): Int

    fun libvlc_media_player_set_equalizer(mediaPlayer: Pointer, equalizer: Pointer?): Int

    fun libvlc_audio_output_list_get(instance: Pointer): Pointer
    fun libvlc_audio_output_list_release(list: Pointer)

    fun libvlc_audio_output_device_enum(mediaPlayer: Pointer): Pointer?
    fun libvlc_audio_output_device_list_release(list: Pointer)

    fun libvlc_audio_output_set(mediaPlayer: Pointer, name: String): Int
    fun libvlc_audio_output_device_set(mediaPlayer: Pointer, module: String?, deviceId: String)
    /**
     * Shares its native symbol with the three-argument overload, so only the form that matches the
     * loaded library's signature is valid.
     */
    fun libvlc_audio_output_device_set(mediaPlayer: Pointer, deviceId: String)

    fun libvlc_get_version(): String

    fun libvlc_media_new_path(instance: Pointer, path: String): Pointer?

    fun libvlc_media_player_new_from_media(media: Pointer): Pointer?

    fun libvlc_media_player_set_rate(mediaPlayer: Pointer, rate: Float): Int

    fun libvlc_audio_set_format(mediaPlayer: Pointer, format: String, rate: Int, channels: Int)

    /**
     * JNA keeps only weak references to callback objects, so the caller has to hold these for as
     * long as the player may invoke them.
     */
    fun libvlc_audio_set_callbacks(
        mediaPlayer: Pointer,
        play: AmemPlayCallback?,
        pause: AmemTimeCallback?,
        resume: AmemTimeCallback?,
        flush: AmemTimeCallback?,
        drain: AmemDrainCallback?,
        opaque: Pointer?,
    )

    /**
     * Returns 0 on success; the callback object needs the same strong reference as the audio
     * callbacks.
     */
    fun libvlc_event_attach(
        eventManager: Pointer,
        eventType: Int,
        callback: LibVlcEventCallback,
        userData: Pointer?,
    ): Int
}
