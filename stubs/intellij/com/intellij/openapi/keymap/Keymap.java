// Stand-in for the IntelliJ Platform: a named keymap from action ids to shortcuts, written from the plug-in's call sites.
package com.intellij.openapi.keymap;

import com.intellij.openapi.actionSystem.ActionManager;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.CustomShortcutSet;
import com.intellij.openapi.actionSystem.KeyboardShortcut;
import com.intellij.openapi.actionSystem.Shortcut;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A concrete class with no parent keymap, so lookups see only shortcuts added to this instance,
 * unlike IntelliJ's Keymap interface, whose keymaps can inherit shortcuts from a parent keymap.
 */
public class Keymap {
  private final String myName;
  private final Map<String, List<Shortcut>> myShortcuts = new LinkedHashMap<>();

  public Keymap(String name) {
    myName = name;
  }

  public String getName() {
    return myName;
  }

  public String getPresentableName() {
    return myName;
  }

  public synchronized Collection<String> getActionIds() {
    List<String> ids = new ArrayList<>();
    for (Map.Entry<String, List<Shortcut>> entry : myShortcuts.entrySet()) {
      if (!entry.getValue().isEmpty()) ids.add(entry.getKey());
    }
    return ids;
  }

  public synchronized String [] getActionIds(Shortcut shortcut) {
    List<String> ids = new ArrayList<>();
    for (Map.Entry<String, List<Shortcut>> entry : myShortcuts.entrySet()) {
      if (entry.getValue().contains(shortcut)) ids.add(entry.getKey());
    }
    return ids.toArray(new String[0]);
  }

  public synchronized Shortcut [] getShortcuts(String actionId) {
    List<Shortcut> list = actionId == null ? null : myShortcuts.get(actionId);
    return list == null ? new Shortcut[0] : list.toArray(new Shortcut[0]);
  }

  public void addShortcut(String actionId, Shortcut shortcut) {
    synchronized (this) {
      List<Shortcut> list = myShortcuts.computeIfAbsent(actionId, id -> new ArrayList<>());
      if (list.contains(shortcut)) return;
      list.add(shortcut);
    }
    syncAction(actionId);
  }

  public void removeShortcut(String actionId, Shortcut shortcut) {
    synchronized (this) {
      List<Shortcut> list = myShortcuts.get(actionId);
      if (list != null) list.remove(shortcut);
    }
    syncAction(actionId);
  }

  public void removeAllActionShortcuts(String actionId) {
    synchronized (this) {
      myShortcuts.remove(actionId);
    }
    syncAction(actionId);
  }

  /** Other actions whose keyboard shortcuts start with the same key stroke as the given one. */
  public synchronized Map<String, List<KeyboardShortcut>> getConflicts(String actionId, KeyboardShortcut keyboardShortcut) {
    Map<String, List<KeyboardShortcut>> result = new HashMap<>();
    for (Map.Entry<String, List<Shortcut>> entry : myShortcuts.entrySet()) {
      if (entry.getKey().equals(actionId)) continue;
      for (Shortcut shortcut : entry.getValue()) {
        if (shortcut instanceof KeyboardShortcut ks
            && (ks.getFirstKeyStroke().equals(keyboardShortcut.getFirstKeyStroke()))
            && (ks.getSecondKeyStroke() == null || keyboardShortcut.getSecondKeyStroke() == null
                || ks.getSecondKeyStroke().equals(keyboardShortcut.getSecondKeyStroke()))) {
          result.computeIfAbsent(entry.getKey(), id -> new ArrayList<>()).add(ks);
        }
      }
    }
    return result;
  }

  /** Keeps a registered action's shortcut set in step with this keymap. */
  private void syncAction(String actionId) {
    if (KeymapManager.getInstance().getActiveKeymap() != this) return;
    AnAction action = ActionManager.getInstance().getAction(actionId);
    if (action != null) action.setShortcutSet(new CustomShortcutSet(getShortcuts(actionId)));
  }

  @Override
  public String toString() {
    return myName;
  }
}
