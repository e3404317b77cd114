package app.renlevo.desktop.scenes

import androidx.compose.ui.graphics.vector.ImageVector

/** Live toast payload; each shown toast gets a fresh `id`. */
data class ToastMessage(val id: Long, val text: String, val icon: ImageVector)
