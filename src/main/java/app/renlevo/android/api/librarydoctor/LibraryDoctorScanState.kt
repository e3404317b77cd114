/*
 * Holds mutable counters, a progress value and a finished flag for one scan, all starting at zero
 * or false.
 */
package app.renlevo.android.api.librarydoctor

class LibraryDoctorScanState {
	var pendingCount: Int = 0
	var fixedCount: Int = 0
	var skippedCount: Int = 0
	var failedCount: Int = 0
	var missingCount: Int = 0
	var duplicateCount: Int = 0
	var invalidCount: Int = 0
	var retryCount: Int = 0
	var finished: Boolean = false
	var progress: Int = 0
}
