package app.renlevo.desktop

import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

/** Text styles of the desktop design system; only the ones the licence and update views use. */
object AppTypography {
    val title: TextStyle = TextStyle(fontSize = 20.sp, fontWeight = FontWeight.SemiBold)
    val body: TextStyle = TextStyle(fontSize = 14.sp)
    val caption: TextStyle = TextStyle(fontSize = 12.sp)

    object Typography {
        fun buttonLabel(): TextStyle = TextStyle(fontSize = 14.sp, fontWeight = FontWeight.Medium)
    }
}
