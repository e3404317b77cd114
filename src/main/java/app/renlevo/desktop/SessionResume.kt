/*
 * Suspends while AppController resumes the session; nothing else happens here.
 */
package app.renlevo.desktop

import kotlinx.coroutines.CoroutineScope

class SessionResume(private val controller: AppController) {
    suspend fun launch(scope: CoroutineScope) {
        controller.resumeSession()
    }
}
