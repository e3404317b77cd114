/*
 * Either an audio container to write into, or a non-writable kind.
 */
package app.renlevo.desktop.librarydoctor

sealed class WriteTarget {
    data class Container(val container: AudioFormat) : WriteTarget()

    data class NotWritable(val kind: String) : WriteTarget()
}
