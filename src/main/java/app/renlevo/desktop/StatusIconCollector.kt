/*
 * Shows each notice from a Notices flow through Notifier, using the notice text and an icon chosen
 * from its kind.
 */
package app.renlevo.desktop

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.ErrorOutline
import androidx.compose.material.icons.filled.Lyrics
import androidx.compose.material.icons.filled.MoveToInbox
import androidx.compose.material.icons.filled.NorthEast
import androidx.compose.material.icons.filled.Schedule
import androidx.compose.material.icons.filled.SkipNext
import androidx.compose.material.icons.filled.SouthEast
import androidx.compose.material.icons.filled.Star
import androidx.compose.material.icons.filled.StarBorder
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material.icons.filled.WifiOff
import androidx.compose.material.icons.outlined.Info
import app.renlevo.desktop.scenes.Notifier
import kotlinx.coroutines.flow.FlowCollector

private class StatusIconCollector(private val notifier: Notifier) : FlowCollector<Notices.Notice> {
    override suspend fun emit(value: Notices.Notice) {
        notifier.show(
            value.text, when (value.kind) {
                Notices.NoticeKind.SKIPPED -> Icons.Filled.SkipNext
                Notices.NoticeKind.DONE -> Icons.Filled.CheckCircle
                Notices.NoticeKind.RATED -> Icons.Filled.Star
                Notices.NoticeKind.RATING_CLEARED -> Icons.Filled.StarBorder
                // Queued ratings use a clock icon, apart from the star icons used by RATED and
                // RATING_CLEARED.
                Notices.NoticeKind.RATING_QUEUED -> Icons.Filled.Schedule
                Notices.NoticeKind.RATING_REFUSED -> Icons.Filled.Warning
                Notices.NoticeKind.LYRICS -> Icons.Filled.Lyrics
                Notices.NoticeKind.UNREACHABLE -> Icons.Filled.WifiOff
                Notices.NoticeKind.SAVING -> Icons.Filled.MoveToInbox
                // SENT_TO and RECEIVED_FROM use opposite diagonal arrows, north-east and
                // south-east, so the direction can be told apart.
                Notices.NoticeKind.SENT_TO -> Icons.Filled.NorthEast
                Notices.NoticeKind.RECEIVED_FROM -> Icons.Filled.SouthEast
                // SEND_FAILED and FAILED share ErrorOutline, so only the text tells them apart.
                Notices.NoticeKind.SEND_FAILED -> Icons.Filled.ErrorOutline
                Notices.NoticeKind.FAILED -> Icons.Filled.ErrorOutline
                // INFO is the only kind with an outlined icon; every other kind uses the filled
                // set.
                Notices.NoticeKind.INFO -> Icons.Outlined.Info
            }
        )
    }

}
