/*
 * Sends screen-reader announcements through the visible IDE frame, but only when the Copilot
 * screen-reader setting is on, the runtime supports announcing and the system is macOS.
 */
package com.github.cyvotia.util;

import com.github.cyvotia.settings.CopilotApplicationSettings;
import com.github.cyvotia.settings.CopilotApplicationState;
import com.intellij.openapi.util.SystemInfo;
import com.intellij.openapi.wm.WindowManager;
import com.intellij.util.ui.accessibility.AccessibleAnnouncerUtil;
import com.jetbrains.JBR;

import javax.accessibility.Accessible;

public final class CopilotScreenReaderUtil {
  private CopilotScreenReaderUtil() {
  }

  public static void announce(String message, boolean interruptCurrentOutput) {
    // Without safe announcing or a visible frame, the message is silently dropped.
    if (!isSafeAnnouncingAvailable()) {
      return;
    }
    final Accessible frame = WindowManager.getInstance().findVisibleFrame();
    if (frame == null) {
      return;
    }
    AccessibleAnnouncerUtil.announce(frame, message, interruptCurrentOutput);
  }

  public static boolean isAnnouncingAvailable() {
    final CopilotApplicationState applicationSettings = CopilotApplicationSettings.settings();
    // Both the user setting and runtime support must hold.
    return applicationSettings.isScreenReaderEnabled() && JBR.isAccessibleAnnouncerSupported();
  }

  public static boolean isSafeAnnouncingAvailable() {
    // isMac is checked first, so on other systems the settings are never read.
    return SystemInfo.isMac && CopilotScreenReaderUtil.isAnnouncingAvailable();
  }
}
