package app.renlevo.android.model.librarydoctor

/**
 * Finds an online cover for an album that has none.
 */
object CoverFinder {

  /** Accepts only more than 512 bytes that can be read as an image. */
  fun accepts(bytes: ByteArray): Boolean =
    bytes.size > 512 && CoverArtFetcher.detectImageMime(bytes) != null

  /** The MusicBrainz album ID of [files], as picked by [LibraryDoctorRepair.mostCommon]. */
  fun commonAlbumId(files: List<FileTags>): String? {
    // Files whose ID normalises to null are dropped before the most common one is picked.
    val ids = files.mapNotNull { MusicBrainzIds.normalizeMbid(it.tags[AudioTagField.MUSIC_BRAINZ_ALBUM_ID]) }
    return LibraryDoctorRepair.mostCommon(ids)
  }

  /**
   * Whether a confirmed [LibraryDoctorCheck.MISSING_COVER] finding with no cover at all was only
   * reported because there was no picture to copy.
   */
  fun isCoverFixable(
    check: LibraryDoctorCheck,
    report: LibraryDoctorDiskReport,
    plan: LibraryDoctorFixPlan
  ): Boolean =
    check == LibraryDoctorCheck.MISSING_COVER &&
      report.verdict == LibraryDoctorVerdict.CONFIRMED &&
      report.cover == CoverageState.NoCoverAtAll &&
      plan.status == LibraryDoctorFixPlan.FixStatus.ReportOnly(LibraryDoctorSkipReason.NO_PICTURE_TO_COPY)

  /** What [findCover] ended up with. */
  sealed class FindResult {
    /** Nothing usable was found. */
    data object NotFound : FindResult()

    data class Found(val cover: LibraryDoctorOnlineCover) : FindResult()

    /** A lookup failed; holds its message. */
    data class Failed(val message: String) : FindResult()
  }

  /**
   * Looks the cover up by MusicBrainz album ID first, then by artist and album name.
   *
   * A failure of the ID lookup is reported only when the name lookup can't be made or fails too.
   */
  suspend fun findCover(
    files: List<FileTags>,
    finding: LibraryDoctorFinding,
    fetch: suspend (String, String) -> RawResponse,
    onRetry: suspend () -> Unit
  ): FindResult {
    // Kept in case the name lookup can't be made or fails as well.
    var idFailure: String? = null

    // Without a common album ID, the name lookup is the only one made.
    commonAlbumId(files)?.let { id ->
      when (val result = CoverArtFetcher.findFrontCover(id, 1200, isValid = ::accepts, fetch = fetch)) {
        is CoverArtFetcher.CoverArtResult.Found -> {
          // A found cover that LibraryDoctorOnlineCover.of rejects falls through to the name
          // lookup instead of returning.
          LibraryDoctorOnlineCover.create(result.data, result.url)?.let { return FindResult.Found(it) }
        }
        CoverArtFetcher.CoverArtResult.NotFound -> Unit
        is CoverArtFetcher.CoverArtResult.Failed -> idFailure = result.message
      }
    }

    // Without an album name there is nothing left to ask with.
    val name = finding.name.trim()
    if (name.isEmpty()) {
      // A failed ID lookup is reported here, and an ID lookup that merely found nothing gives
      // NotFound.
      return idFailure?.let { FindResult.Failed(it) } ?: FindResult.NotFound
    }

    // When both lookups fail, the ID lookup's message is the one kept.
    return when (val result = CoverArtFetcher.resolveCover(
      finding.artist, name, 1200, isValid = ::accepts, beforeRequest = onRetry, fetch = fetch
    )) {
      is CoverArtFetcher.CoverArtResult.Found -> {
        // A result that LibraryDoctorOnlineCover.of rejects ends as NotFound, even if the ID
        // lookup failed.
        LibraryDoctorOnlineCover.create(result.data, result.url)?.let { FindResult.Found(it) }
          ?: FindResult.NotFound
      }
      // A NotFound from the name lookup wins over an earlier ID failure.
      CoverArtFetcher.CoverArtResult.NotFound -> FindResult.NotFound
      is CoverArtFetcher.CoverArtResult.Failed ->
        FindResult.Failed(idFailure ?: result.message)
    }
  }
}
