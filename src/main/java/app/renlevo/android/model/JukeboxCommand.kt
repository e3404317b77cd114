/*
 * Pairs each jukebox action with its wire string; SET_GAIN, for instance, becomes setGain.
 */
package app.renlevo.android.model

/** Jukebox actions with their wire names. */
enum class JukeboxCommand(
    val wire: String,
) {
    GET("get"),
    STATUS("status"),
    SET("set"),
    START("start"),
    STOP("stop"),
    SKIP("skip"),
    ADD("add"),
    CLEAR("clear"),
    REMOVE("remove"),
    SHUFFLE("shuffle"),
    SET_GAIN("setGain"),
    ;
}
