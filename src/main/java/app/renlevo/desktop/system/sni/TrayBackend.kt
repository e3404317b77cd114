package app.renlevo.desktop.system.sni

/** Which tray backend the app is using. SNI and AWT are exclusive. */
enum class TrayBackend {
    /** Linux SNI probe still running. */
    PENDING,

    /** Linux with a status-notifier host present. The icon lives in D-Bus. */
    SNI,

    /** The classic java.awt.TrayIcon path. */
    AWT,

    /** No tray at all. */
    NONE,
}
