package app.renlevo.desktop.scenes

/** One open-source component that ships inside RenleVo, with its licence notice ([AcknowledgementsSheet]). */
data class Acknowledgement(
    val id: String,
    val name: String,
    val author: String,
    val version: String,
    val licenseText: String,
)
