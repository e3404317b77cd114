/*
 * Pairs a track's downloaded flag with an optional measured speed.
 */
package app.renlevo.desktop

internal class DownloadSample(val isDownloaded: Boolean, val measuredKbps: Int?)
