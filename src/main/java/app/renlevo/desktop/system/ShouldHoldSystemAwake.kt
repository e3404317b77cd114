@file:JvmName("PlaybackSleepGuardKt")

package app.renlevo.desktop.system

import app.renlevo.desktop.player.DesktopPlaybackState

/** Holds the OS sleep/idle inhibitor only while audio is actually playing. */
fun shouldHoldSystemAwake(state: DesktopPlaybackState): Boolean = state.isPlaying
