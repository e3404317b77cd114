/*
 * Returns a suspend block that hands the URL, username and password to the view model to save.
 */
package app.renlevo.desktop

import kotlinx.coroutines.CoroutineScope

internal fun saveCredentialsAction(
    vm: DesktopViewModel,
    url: String,
    username: String,
    password: String,
): suspend CoroutineScope.() -> Unit = {
    vm.saveCredentials(url, username, password)
}
