/*
 * Wraps a RefusalCode in an exception whose message is the code's wire string.
 */
package app.renlevo.android.model.connect

class ProtocolException(val code: RefusalCode) : Exception(code.code)
