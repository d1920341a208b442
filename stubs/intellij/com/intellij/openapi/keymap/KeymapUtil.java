// Stand-in for the IntelliJ Platform: shortcut texts for display, written from the plug-in's call sites.
package com.intellij.openapi.keymap;

import com.intellij.openapi.actionSystem.KeyboardShortcut;
import com.intellij.openapi.actionSystem.Shortcut;
import com.intellij.openapi.actionSystem.ShortcutSet;

import javax.swing.KeyStroke;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;

/**
 * Key texts are always spelled as Ctrl+, Alt+, Shift+, Meta+ and AltGr+ before the key name,
 * unlike IntelliJ, which shows modifier symbols on macOS; non-keyboard shortcuts give their
 * toString.
 */
public final class KeymapUtil {
  private KeymapUtil() {
  }

  /** The first shortcut of the action in the active keymap, or "" when it has none. */
  public static String getShortcutText(String actionId) {
    Shortcut[] shortcuts = KeymapManager.getInstance().getActiveKeymap().getShortcuts(actionId);
    return shortcuts.length == 0 ? "" : getShortcutText(shortcuts[0]);
  }

  public static String getShortcutText(Shortcut shortcut) {
    if (shortcut instanceof KeyboardShortcut ks) {
      String text = getKeystrokeText(ks.getFirstKeyStroke());
      if (ks.getSecondKeyStroke() != null) text += ", " + getKeystrokeText(ks.getSecondKeyStroke());
      return text;
    }
    return shortcut.toString();
  }

  public static String getKeystrokeText(KeyStroke stroke) {
    if (stroke == null) return "";
    int modifiers = stroke.getModifiers();
    StringBuilder text = new StringBuilder();
    if ((modifiers & InputEvent.CTRL_DOWN_MASK) != 0) text.append("Ctrl+");
    if ((modifiers & InputEvent.ALT_DOWN_MASK) != 0) text.append("Alt+");
    if ((modifiers & InputEvent.SHIFT_DOWN_MASK) != 0) text.append("Shift+");
    if ((modifiers & InputEvent.META_DOWN_MASK) != 0) text.append("Meta+");
    if ((modifiers & InputEvent.ALT_GRAPH_DOWN_MASK) != 0) text.append("AltGr+");
    int code = stroke.getKeyCode();
    text.append(code != KeyEvent.VK_UNDEFINED ? KeyEvent.getKeyText(code) : String.valueOf(stroke.getKeyChar()));
    return text.toString();
  }
}
