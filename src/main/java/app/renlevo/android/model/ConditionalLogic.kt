/*
 * Gates a nullable Long behind a flag and negates a Boolean.
 */
package app.renlevo.android.model

object ConditionalLogic {
    fun valueIfEnabled(value: Long?, enabled: Boolean): Long? =
        value.takeIf { enabled }

    fun negate(value: Boolean): Boolean =
        value.not()
}
