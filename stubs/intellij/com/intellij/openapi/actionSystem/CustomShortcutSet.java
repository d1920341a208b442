// Stand-in for the IntelliJ Platform: a shortcut set built from key strokes or shortcuts, written from the plug-in's call sites.
package com.intellij.openapi.actionSystem;


import javax.swing.KeyStroke;

public class CustomShortcutSet implements ShortcutSet {
  public static final CustomShortcutSet EMPTY = new CustomShortcutSet(new Shortcut[0]);
  private final Shortcut[] myShortcuts;

  public CustomShortcutSet(KeyStroke ... keyStrokes) {
    myShortcuts = new Shortcut[keyStrokes.length];
    for (int i = 0; i < keyStrokes.length; i++) {
      myShortcuts[i] = new KeyboardShortcut(keyStrokes[i], null);
    }
  }

  public CustomShortcutSet(Shortcut ... shortcuts) {
    myShortcuts = shortcuts.clone();
  }

  @Override
  public Shortcut [] getShortcuts() {
    return myShortcuts.clone();
  }
}
