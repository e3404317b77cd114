package app.renlevo.android.model

import kotlinx.serialization.Serializable

/**
 * A structured per-Work contributor credit that keeps the contributor's role
 * (composer / conductor / arranger / lyricist, or any other free-form role).
 * `subRole` carries optional extra detail about the role, and `id` is null
 * when the credit has no resolvable entity id.
 */
@Serializable
data class RoleCredit(
    val role: String,
    val name: String,
    val id: String? = null,
    val subRole: String? = null,
) {
    /**
     * Known role keys. `role` itself accepts any String and keeps it as given.
     */
    companion object {
        /** Composer role key. */
        const val COMPOSER = "composer"

        /** Conductor role key. */
        const val CONDUCTOR = "conductor"

        /**
         * Arranger and lyricist role keys, lowercase like the others.
         */
        const val ARRANGER = "arranger"
        const val LYRICIST = "lyricist"
    }
}
