package app.renlevo.desktop.scenes

import app.renlevo.android.model.Genre

/**
 * A click callback that runs onReset before passing the stored genre to onGenreSelected.
 */
private class GenreClick(
    private val onReset: () -> Unit,
    private val onGenreSelected: (Genre) -> Unit,
    private val genre: Genre
) : () -> Unit {

    override fun invoke() {
        onReset()
        onGenreSelected(genre)
    }
}
