package app.renlevo.desktop.system

import com.sun.jna.Library
import com.sun.jna.Native
import com.sun.jna.Pointer
import com.sun.jna.WString

/**
 * Bring the already-running RenleVo window to the front, by title. The call is
 * best-effort; callers should not rely on it.
 */
object WindowsRaise {
  private interface User32Raise : Library {
    fun FindWindowW(className: WString?, windowName: WString?): Pointer?
    fun ShowWindow(hWnd: Pointer, nCmdShow: Int): Boolean
    fun SetForegroundWindow(hWnd: Pointer): Boolean
    fun IsIconic(hWnd: Pointer): Boolean
  }

  private const val SW_RESTORE = 9

  /** Title of the window to raise. */
  const val WINDOW_TITLE = "RenleVo"

  /** @return true if a window with [WINDOW_TITLE] was found and raised. */
  fun raiseRunningWindow(): Boolean {
    if (!WindowsAwake.isWindows()) return false
    return runCatching {
      // Loaded again on every call; any failure yields false.
      val u32 = Native.load("user32", User32Raise::class.java)
      // Matches the exact title of a top-level window; no match gives false.
      val hwnd = u32.FindWindowW(null, WString(WINDOW_TITLE)) ?: return false
      // A minimized window is restored first, because bringing it forward would leave it
      // minimized.
      if (u32.IsIconic(hwnd)) u32.ShowWindow(hwnd, SW_RESTORE)
      // The result is ignored, so true means found rather than actually in front.
      u32.SetForegroundWindow(hwnd)
      true
    }.getOrDefault(false)
  }
}
