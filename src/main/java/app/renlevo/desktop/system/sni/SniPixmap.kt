package app.renlevo.desktop.system.sni

/** One ARGB pixmap as `IconPixmap` carries it: big-endian ARGB32, stride = 4·w. */
internal class SniPixmap(val width: Int, val height: Int, val bytes: ByteArray)
