package app.renlevo.desktop

// The label shown on a report trigger, plus an optional report text.
class ReportLabel(val shown: String, val report: String?)
