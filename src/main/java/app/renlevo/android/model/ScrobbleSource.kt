/*
 * Enumerates four scrobble sources: either service alone, both together, or none.
 */
package app.renlevo.android.model

enum class ScrobbleSource {
    LAST_FM,
    LISTEN_BRAINZ,
    LAST_FM_AND_LISTEN_BRAINZ,
    NO_PLAYS,
}
