package app.renlevo.android.model

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * 재생 요청 시작을 맡는 헬퍼.
 *
 * 진행 중인 요청의 `title` 과 `progress` 를 StateFlow 로 노출하고,
 * 새 요청이 들어오면 이전 작업을 취소한다.
 */
class PlaybackController(
    private val scope: CoroutineScope,
    private val playRequests: () -> Long = { PlayCounter.counter },
) {
    private val _title = MutableStateFlow<String?>(null)

    /** 재생 중인 제목. 현재 작업이 끝나면 null 로 복귀한다. */
    val title: StateFlow<String?> = _title.asStateFlow()
    private val _progress = MutableStateFlow(ProgressTracker())

    /** 재생 진행 상태. 재생이 시작될 때마다 새 트래커로 리셋된다. */
    val progress: StateFlow<ProgressTracker> = _progress.asStateFlow()

    private var job: Job? = null

    /**
     * 새 재생 요청을 시작한다. 이전 요청은 취소되고, 새 [ProgressTracker] 가
     * 코루틴 컨텍스트로 붙는다.
     * [body] 는 재생 개시 직전에 [PlayRequestCheck.isCurrentRequest] 로
     * 자기 요청이 최신인지 확인할 수 있다.
     */
    @Synchronized
    fun startPlayback(
        title: String,
        body: suspend (PlayRequestCheck) -> Unit,
    ) {
        // Both methods are @Synchronized. A cancelled job's cleanup waits until job holds the new
        // job, then leaves title untouched.
        job?.cancel()
        _title.value = title
        val tracker = ProgressTracker().also { _progress.value = it }
        // The counter is read now. Any change to it before isCurrentRequest runs marks this
        // request stale.
        val attempt = PlayRequestCheck(playRequests = playRequests, atTap = playRequests())
        lateinit var launched: Job
        launched =
            scope.launch(tracker, start = CoroutineStart.LAZY) {
                try {
                    body(attempt)
                } finally {
                    // 자신이 여전히 현재 작업일 때만 정리 (새 요청이 이미 덮었다면 건드리지 않음).
                    onJobFinished(launched)
                }
            }
        // This is assigned before start, so onJobFinished's identity check matches this job.
        job = launched
        launched.start()
    }

    @Synchronized
    private fun onJobFinished(finished: Job) {
        if (job === finished) {
            job = null
            _title.value = null
        }
    }
}
