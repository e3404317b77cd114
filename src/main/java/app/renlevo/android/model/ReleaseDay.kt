package app.renlevo.android.model

import kotlinx.serialization.Serializable
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId

/**
 * A calendar date of a release, in local time.
 */
@Serializable
data class ReleaseDay(
    val year: Int,
    val month: Int, // 1..12
    val day: Int, // 1..31
) {
    companion object {
        /** The local calendar day an epoch-millis instant falls on in [zone]. */
        fun fromEpochMillis(millis: Long, zone: ZoneId): ReleaseDay {
            // The day depends on zone: millis 0 is 1970-01-01 in UTC but 1969-12-31 in
            // America/Los_Angeles.
            val date = Instant.ofEpochMilli(millis).atZone(zone).toLocalDate()
            return ReleaseDay(year = date.year, month = date.monthValue, day = date.dayOfMonth)
        }
    }
}
