/*
 * Wraps the view model's remote request handling as a suspend function from String to String,
 * passing each request through unchanged.
 */
package app.renlevo.desktop

internal class RemoteRequestHandler(
    private val viewModel: DesktopViewModel,
) : suspend (String) -> String {
        override suspend fun invoke(request: String): String =
        viewModel.handleRemoteRequest(request)
}
