package app.renlevo.android.model.json

// Thrown for a payload that fails parsing or validation; carries the
// refusal code.
class PayloadException(val code: ErrorCode) : Exception(code.code)
