package app.renlevo.desktop.scenes

import app.renlevo.android.model.librarydoctor.LibraryDoctorFinding

/** Applies [mapper] to the finding at the given index. */
class ListItemMapper2(private val mapper: (LibraryDoctorFinding) -> Any?, private val items: List<LibraryDoctorFinding>) :
    (Int) -> Any? {
    /**
     * An index outside items throws IndexOutOfBoundsException before mapper runs.
     */
    override fun invoke(index: Int): Any? = mapper(items[index])
}
