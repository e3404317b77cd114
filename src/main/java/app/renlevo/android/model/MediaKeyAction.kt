/*
 * The four media actions KeyNavigationPolicy returns for unconsumed direction keys.
 */
package app.renlevo.android.model

enum class MediaKeyAction {
    VOLUME_UP,
    VOLUME_DOWN,
    SEEK_FORWARD,
    SEEK_BACKWARD,
}
