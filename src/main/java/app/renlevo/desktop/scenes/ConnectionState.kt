/*
 * Three states: a connection check in progress, connected, or unreachable.
 */
package app.renlevo.desktop.scenes

enum class ConnectionState { CHECKING, CONNECTED, UNREACHABLE }
