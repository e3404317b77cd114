package app.renlevo.android.api.librarydoctor

/** A most-played row of the native API: a [NavidromePlayCountRow]. */
typealias LibraryItem = NavidromePlayCountRow
