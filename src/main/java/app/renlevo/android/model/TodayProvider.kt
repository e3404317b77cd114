package app.renlevo.android.model

import java.time.LocalDate
import java.time.ZoneId

/** Supplies today's date in the system's default time zone. */
object TodayProvider {
    @Volatile var provider: () -> LocalDate = {
        LocalDate.now(ZoneId.systemDefault())
    }
        private set
}
