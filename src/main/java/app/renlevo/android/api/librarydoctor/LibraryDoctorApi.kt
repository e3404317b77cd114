package app.renlevo.android.api.librarydoctor

import app.renlevo.android.model.librarydoctor.DoctorMessages
import app.renlevo.android.model.librarydoctor.LibraryDoctorFinding
import app.renlevo.android.model.librarydoctor.LibraryDoctorRecheck
import app.renlevo.android.model.librarydoctor.LibraryDoctorReport
import java.io.File
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

/**
 * Checks the signed-in account's library ([LibraryDoctorFullScanner]) and keeps the last report per
 * account in [directory] ([LibraryDoctorReportCache]), so it shows again at the next start.
 */
class LibraryDoctorApi(
    private val directory: File,
    private val settings: KeyValueStore,
    private val scope: CoroutineScope,
) {
    private val mutableState = MutableStateFlow(LibraryDoctorState())
    val state: StateFlow<LibraryDoctorState> = mutableState.asStateFlow()

    /** A finding card's Skip, or Undo Skip. */
    fun setSkipped(id: String, skipped: Boolean) = mutableState.update { it.copy(skipped = if (skipped) it.skipped + id else it.skipped - id) }

    /** Undo Skip: [finding] is listed and counted again. */
    fun removeState(finding: LibraryDoctorFinding) = setSkipped(finding.id, false)

    private var cache: LibraryDoctorReportCache? = null
    private var source: LibraryDataSource? = null

    /** Points the checks at an account; its saved report shows until the next check. */
    fun configure(baseUrl: String, username: String, source: LibraryDataSource) {
        this.source = source
        val key = LibraryDoctorReportCache.accountKey(baseUrl, username)
        if (key == state.value.scopeKey) return
        val cache = LibraryDoctorReportCache(baseUrl, username, directory).also { cache = it }
        mutableState.value = LibraryDoctorState(scopeKey = key, report = cache.read())
    }

    /** Checks the whole library again. Does nothing while a check runs or before [configure]. */
    suspend fun refresh() {
        val source = source ?: return
        if (state.value.isChecking) return
        mutableState.update { it.copy(isChecking = true, progress = null, lastError = null) }
        try {
            val report = LibraryDoctorFullScanner(source).scan(System.currentTimeMillis()) { progress ->
                mutableState.update { it.copy(progress = progress) }
            }
            save(report)
            mutableState.update { it.copy(isChecking = false, progress = null) }
        } catch (e: CancellationException) {
            mutableState.update { it.copy(isChecking = false, progress = null) }
            throw e
        } catch (_: LocalLibraryDeferException) {
            // Signed out or stopped before the first request: the report stays as it was.
            mutableState.update { it.copy(isChecking = false, progress = null) }
        } catch (e: Exception) {
            mutableState.update {
                it.copy(isChecking = false, progress = null, lastError = DoctorMessages.serverErrorText(e.message ?: e.javaClass.simpleName))
            }
        }
    }

    /** A closed fix's finding leaves the report. */
    fun discardFinding(finding: LibraryDoctorFinding) {
        val report = state.value.report ?: return
        save(report.copy(findings = report.findings.filter { it.id != finding.id }))
    }

    /** A recheck's findings replace the report's findings on the albums it read again. */
    fun record(outcome: LibraryDoctorRecheck, finding: LibraryDoctorFinding?) {
        val report = state.value.report ?: return
        val reread = outcome.albumIds
        val kept = report.findings.filter { it.id != finding?.id && it.albumIds.none(reread::contains) }
        val fresh = outcome.freshFindings.filter { it.albumIds.any(reread::contains) }
        save(report.copy(findings = kept + fresh))
    }

    private fun save(report: LibraryDoctorReport) {
        runCatching { cache?.write(report) }
        mutableState.update { it.copy(report = report) }
    }
}
