/*
 * Pairs the play-count settings pair with a separate flag, leaving both values unchanged.
 */
package app.renlevo.desktop

import app.renlevo.android.model.MyPlayCountSource

private class LoginPairWithFlag {
    suspend fun createAndInvoke(
        pair: Pair<Boolean, MyPlayCountSource>,
        flag: Boolean,
    ): Pair<Pair<Boolean, MyPlayCountSource>, Boolean> = pair to flag
}
