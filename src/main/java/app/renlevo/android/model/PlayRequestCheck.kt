package app.renlevo.android.model

import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive

/** 재생 요청 세대 가드.
 * 호출자가 [playRequests] 카운터를 넘긴다. */
class PlayRequestCheck(
    private val playRequests: () -> Long,
    private val atTap: Long,
) {
    /** 자기 요청이 최신일 때만 true. 코루틴이 취소됐으면 예외를 던진다. */
    suspend fun isCurrentRequest(): Boolean {
        // This check runs first, so a cancelled coroutine throws instead of returning false.
        currentCoroutineContext().ensureActive()
        return playRequests() == atTap
    }
}
