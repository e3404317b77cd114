package app.renlevo.desktop.scenes

/** What a level of the folder browser lists: the server's music folders, one folder's artists, or a directory. */
enum class DirectoryKind { ROOT, MUSIC_FOLDER, DIRECTORY }
