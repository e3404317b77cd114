package app.renlevo.desktop.librarydoctor

import java.nio.file.Path

/**
 * Default [TrashProvider] for restore calls that pass none. The provider it
 * delegates to is created on first use.
 */
object DefaultTrashProvider : TrashProvider {
    /**
     * Built on the first call to either method, not when this object is loaded.
     */
    private val defaultDelegate: TrashProvider by lazy { TrashProvider.forOsName() }

    override fun moveToTrash(path: Path): Path? = defaultDelegate.moveToTrash(path)

    override fun checkPath(path: Path) = defaultDelegate.checkPath(path)
}
