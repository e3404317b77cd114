package app.renlevo.desktop.data

/** Server reachability as the HealthMonitor sees it. */
enum class ConnectionState { CHECKING, CONNECTED, UNREACHABLE }
