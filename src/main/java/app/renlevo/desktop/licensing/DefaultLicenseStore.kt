package app.renlevo.desktop.licensing

/**
 * Licensing store that always reads empty trial marks and discards writes.
 */
object DefaultLicenseStore : TrialMarkStore {
    override fun read(): TrialMarks = TrialMarks()

    /**
     * Writes are dropped, so trial marks never survive a restart.
     */
    override fun write(marks: TrialMarks) {
        // no-op: nothing is persisted
    }
}
