/*
 * Returns a suspend block that imports a certificate and posts a notice if the import fails.
 */
package app.renlevo.desktop

import kotlinx.coroutines.CoroutineScope

internal fun importCertificateAction(
    vm: DesktopViewModel,
    path: String?,
    password: String,
): suspend CoroutineScope.() -> Unit = {
    val imported = vm.importCertificate(path!!, password)
    if (!imported) {
        // Reached only when the import returns false; a null path throws earlier, at the !!.
        Notices.post(
            "Could not import. Check the password and that it is a .p12 / .pfx file.",
            Notices.NoticeKind.RATING_REFUSED,
        )
    }
}
