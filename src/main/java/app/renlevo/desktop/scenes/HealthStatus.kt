package app.renlevo.desktop.scenes

/** Health verdict. */
public enum class HealthStatus { GOOD, PARTIAL, MISSING }
