package app.renlevo.desktop.system.sni

object TrayBackendChooser {
    /**
     * Chooses the single tray backend for this run. [sniHosted] is "known after
     * the probe": null means the probe is still pending and the tray stays
     * PENDING. The backends are exclusive on Linux: a status-notifier host
     * means SNI, anything else means AWT (if it works) or no tray at all.
     */
    fun choose(
        isLinux: Boolean,
        sniHosted: Boolean?,
        sniFailed: Boolean,
        awtSupported: Boolean,
    ): TrayBackend {
        // Off Linux no SNI probe runs, so the choice never waits on it.
        if (!isLinux) return if (awtSupported) TrayBackend.AWT else TrayBackend.NONE
        if (sniHosted == null) return TrayBackend.PENDING
        // A host that was detected but whose start failed falls back to AWT, or to no tray.
        if (sniHosted && !sniFailed) return TrayBackend.SNI
        return if (awtSupported) TrayBackend.AWT else TrayBackend.NONE
    }

    /**
     * Whether any tray is available: AWT, or an actually hosted SNI item.
     */
    fun anySupported(awtSupported: Boolean, sniHosted: Boolean?): Boolean =
        awtSupported || sniHosted == true
}
