/*
 * Exception signalling that an AutoMix fill failed, carrying the anchor id in its message.
 */
package app.renlevo.android.model

class AutoMixFillException(anchorId: String) : Exception("AutoMix fill failed for anchor $anchorId")
