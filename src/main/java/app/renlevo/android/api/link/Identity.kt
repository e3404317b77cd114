package app.renlevo.android.api.link

/** Who this device is on the link: its id, its shown name and its kind ("linux", "windows", ...). */
data class Identity(
    val deviceId: String,
    val deviceName: String,
    val kind: String,
)
