/*
 * Forwards the login dialog's username, password and host to submitCredentials unchanged.
 */
package app.renlevo.desktop

internal suspend fun DesktopViewModel.submitLoginDialog(
    username: String,
    password: String,
    host: String,
) {
    submitCredentials(username, password, host)
}
