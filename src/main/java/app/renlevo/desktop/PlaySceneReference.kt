/*
 * Converts a server play entry into a play record by delegating to the given year-in-review
 * calculator's conversion.
 */
package app.renlevo.desktop

import app.renlevo.android.api.librarydoctor.NavidromeServerPlay
import app.renlevo.desktop.scenes.YearInReviewCalculator
import app.renlevo.desktop.scenes.PlayRecord

internal class PlaySceneReference(private val receiver: YearInReviewCalculator) {
    fun playScene(serverPlay: NavidromeServerPlay): PlayRecord = receiver.toScrobble(serverPlay)
}
