/*
 * Sorts cover coverage into four cases, and only Mixed carries numbers: how many items have a
 * picture and how many do not.
 */
package app.renlevo.android.model.librarydoctor

sealed class CoverageState {

    data object AllEmbedded : CoverageState()
    data object FolderImageOnly : CoverageState()
    data object NoCoverAtAll : CoverageState()
    data class Mixed(val withPicture: Int, val without: Int) : CoverageState()
}
