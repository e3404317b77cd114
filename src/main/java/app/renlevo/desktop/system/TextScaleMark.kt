package app.renlevo.desktop.system

/**
 * A desktop text scale mark: the font scale the scale was derived from and the
 * scaled font scale produced. Published by the text-scale root so nested code
 * can tell whether the current font scale is still the one this mark produced.
 */
class TextScaleMark(val baseFontScale: Float, val scaledFontScale: Float)
