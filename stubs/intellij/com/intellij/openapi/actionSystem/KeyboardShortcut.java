// Stand-in for the IntelliJ Platform: a one- or two-stroke keyboard shortcut, written from the plug-in's call sites.
package com.intellij.openapi.actionSystem;


import javax.swing.KeyStroke;
import java.util.Objects;

public final class KeyboardShortcut extends Shortcut {
  private final KeyStroke myFirstKeyStroke;
  private final KeyStroke mySecondKeyStroke;

  public KeyboardShortcut(KeyStroke firstKeyStroke, KeyStroke secondKeyStroke) {
    myFirstKeyStroke = firstKeyStroke;
    mySecondKeyStroke = secondKeyStroke;
  }

  public KeyStroke getFirstKeyStroke() {
    return myFirstKeyStroke;
  }

  public KeyStroke getSecondKeyStroke() {
    return mySecondKeyStroke;
  }

  /** Parses "ctrl shift A" or "ctrl K ctrl C" style text; returns null when it cannot be parsed. */
  public static KeyboardShortcut fromString(String text) {
    KeyStroke whole = KeyStroke.getKeyStroke(text);
    if (whole != null) return new KeyboardShortcut(whole, null);
    String[] parts = text.trim().split("\\s+");
    for (int i = 1; i < parts.length; i++) {
      KeyStroke first = KeyStroke.getKeyStroke(String.join(" ", java.util.Arrays.copyOfRange(parts, 0, i)));
      KeyStroke second = KeyStroke.getKeyStroke(String.join(" ", java.util.Arrays.copyOfRange(parts, i, parts.length)));
      if (first != null && second != null) return new KeyboardShortcut(first, second);
    }
    return null;
  }

  @Override
  public boolean isKeyboard() {
    return true;
  }

  @Override
  public boolean startsWith(Shortcut shortcut) {
    return shortcut instanceof KeyboardShortcut && myFirstKeyStroke.equals(((KeyboardShortcut)shortcut).myFirstKeyStroke);
  }

  @Override
  public boolean equals(Object o) {
    if (!(o instanceof KeyboardShortcut)) return false;
    KeyboardShortcut other = (KeyboardShortcut)o;
    return myFirstKeyStroke.equals(other.myFirstKeyStroke) && Objects.equals(mySecondKeyStroke, other.mySecondKeyStroke);
  }

  @Override
  public int hashCode() {
    return Objects.hash(myFirstKeyStroke, mySecondKeyStroke);
  }

  @Override
  public String toString() {
    return mySecondKeyStroke == null ? myFirstKeyStroke.toString() : myFirstKeyStroke + " " + mySecondKeyStroke;
  }
}
