package app.renlevo.desktop

/** Why a server could not be added, as the add-server dialog shows it: a [ReportLabel]. */
typealias ConnectFailure = ReportLabel
