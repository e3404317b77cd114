package app.renlevo.desktop.scenes

/** Player layout modes. */
enum class PlayerLayout { NOW_PLAYING, BAR, MINI_PLAYER }
