package app.renlevo.android.model.librarydoctor

/** Three-state picture result: distinguishes "unreadable" from
 *  "readable, no picture" and "readable picture".
 */
sealed class PictureResult {

    data class Picture(val facts: CoverImage) : PictureResult()
    data object None : PictureResult()
    data object Unreadable : PictureResult()

    companion object {
        /** Map a raw picture probe result. A failure means unreadable;
         *  null or empty bytes mean readable-without-picture;
         *  real bytes mean a readable picture. */
        fun fromResult(result: Result<ByteArray?>): PictureResult {
            // On failure the run block is skipped and control falls to Unreadable; on success it
            // always returns inside the block.
            result.exceptionOrNull() ?: run {
                val bytes = result.getOrNull()
                // Zero-length bytes count as None, so an empty probe is never reported as a
                // picture.
                return if (bytes != null && bytes.isNotEmpty()) {
                    Picture(CoverImage(data = bytes))
                } else {
                    None
                }
            }
            return Unreadable
        }
    }
}
