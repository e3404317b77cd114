package app.renlevo.android.model.librarydoctor

/** The tag fields the album key reads: the same fields as [AudioTagField]. */
typealias MetadataTag = AudioTagField
