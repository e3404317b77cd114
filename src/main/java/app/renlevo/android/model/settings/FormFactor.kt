package app.renlevo.android.model.settings

/** The surface Settings is being rendered on. */
enum class FormFactor { DESKTOP, PHONE, TV, WEAR }
