package app.renlevo.desktop.scenes

import app.renlevo.desktop.TypographyTokens

/** The design system's text styles (AppTypography) under the name the Year in Review slides use. */
object TextStyles : TypographyTokens()
