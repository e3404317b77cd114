package app.renlevo.android.model
