/*
 * Pairs a credit role with its names; equality and hashing use the role and the name list.
 */
package app.renlevo.android.model

class TrackCreditGroup(val role: String, private val names: List<String>) {
    /**
     * ["A", "B"] joins to "A, B"; an empty list gives an empty string.
     */
    fun getJoinedNames(): String = names.joinToString(", ")

    override fun toString(): String = "TrackCreditGroup(role=$role, names=$names)"
    override fun hashCode(): Int =
        role.hashCode() * 31 + names.hashCode()
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is TrackCreditGroup) return false
        if (role != other.role) return false
        if (names != other.names) return false
        return true
    }
}
