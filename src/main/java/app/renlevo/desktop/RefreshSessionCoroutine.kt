/*
 * Suspending wrapper that resumes the controller's session.
 */
package app.renlevo.desktop

private suspend fun AppController.refreshSessionCoroutine() { resumeSession() }
