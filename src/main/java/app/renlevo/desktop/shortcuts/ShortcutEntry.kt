package app.renlevo.desktop.shortcuts

import app.renlevo.desktop.ShortcutCatalog

/** A row of the shortcut list: [ShortcutCatalog.Entry], under the name the row's actions give it. */
typealias ShortcutEntry = ShortcutCatalog.Entry
