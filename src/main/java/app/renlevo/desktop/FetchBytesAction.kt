/*
 * A suspend function that fetches bytes for a key, always paired with the stored value.
 */
package app.renlevo.desktop

class FetchBytesAction(
    private val controller: DesktopViewModel,
    private val value: String,
) : suspend (String) -> ByteArray? {
    override suspend fun invoke(key: String): ByteArray? = controller.fetchBytes(key, value)
}
