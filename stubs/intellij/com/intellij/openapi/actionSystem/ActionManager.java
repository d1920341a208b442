// Stand-in for the IntelliJ Platform: the registry of actions by id (filled from plugin.xml by the host's start) and the keyboard shortcut dispatcher, written from the plug-in's call sites.
package com.intellij.openapi.actionSystem;

import com.intellij.ide.DataManager;
import com.intellij.openapi.actionSystem.ex.ActionUtil;
import com.intellij.openapi.actionSystem.impl.ActionPopupMenuImpl;
import com.intellij.openapi.actionSystem.impl.ActionToolbarImpl;
import com.intellij.openapi.keymap.Keymap;
import com.intellij.openapi.keymap.KeymapManager;

import javax.swing.JComponent;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import java.awt.Component;
import java.awt.KeyEventDispatcher;
import java.awt.KeyboardFocusManager;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class ActionManager {
  private static final ActionManager ourInstance = new ActionManager();

  private final Map<String, AnAction> myActions = new LinkedHashMap<>();
  private final Map<AnAction, String> myIds = new java.util.IdentityHashMap<>();
  private final List<ActionPromoter> myPromoters = new CopyOnWriteArrayList<>();
  private KeyEventDispatcher myDispatcher;
  private KeyStroke myPendingFirstStroke;

  protected ActionManager() {
  }

  public static ActionManager getInstance() {
    return ourInstance;
  }

  // ---- registry ----

  /** Registers an action (or group) under an id; the host's start calls this for every plugin.xml action and group. */
  public synchronized void registerAction(String actionId, AnAction action) {
    // Unlike the IntelliJ Platform, which reports an error and keeps the first action when an id
    // is already taken, this stub silently puts the new action in place of the earlier one under
    // that id.
    AnAction old = myActions.put(actionId, action);
    if (old != null && old != action) myIds.remove(old);
    myIds.put(action, actionId);
    Shortcut[] shortcuts = KeymapManager.getInstance().getActiveKeymap().getShortcuts(actionId);
    if (shortcuts.length > 0) action.setShortcutSet(new CustomShortcutSet(shortcuts));
  }

  /** Replaces the action registered under the id (or registers it when there is none), keeping the id in groups that refer to it. */
  public synchronized void replaceAction(String actionId, AnAction newAction) {
    AnAction old = myActions.get(actionId);
    registerAction(actionId, newAction);
    if (old != null && old != newAction) {
      for (AnAction action : new ArrayList<>(myActions.values())) {
        if (action instanceof DefaultActionGroup group && group.containsAction(old)) {
          AnAction[] children = group.getChildActionsOrStubs();
          group.removeAll();
          for (AnAction child : children) group.add(child == old ? newAction : child);
        }
      }
    }
  }

  public synchronized void unregisterAction(String actionId) {
    AnAction old = myActions.remove(actionId);
    if (old != null) myIds.remove(old);
  }

  public synchronized AnAction getAction(String actionId) {
    return myActions.get(actionId);
  }

  public synchronized String getId(AnAction action) {
    return myIds.get(action);
  }

  public synchronized List<String> getActionIdList(String idPrefix) {
    List<String> result = new ArrayList<>();
    for (String id : myActions.keySet()) {
      if (id.startsWith(idPrefix)) result.add(id);
    }
    return result;
  }

  public String [] getActionIds(String idPrefix) {
    return getActionIdList(idPrefix).toArray(new String[0]);
  }

  // ---- promoters (plugin.xml actionPromoter) ----

  public void registerPromoter(ActionPromoter promoter) {
    myPromoters.add(promoter);
  }

  // ---- UI ----

  public ActionPopupMenu createActionPopupMenu(String place, ActionGroup group) {
    return new ActionPopupMenuImpl(place, group);
  }

  /** Runs an action as if invoked from the component: updates it and performs it when enabled. */
  public void tryToExecute(AnAction action, java.awt.event.InputEvent inputEvent,
                           Component contextComponent, String place, boolean now) {
    Runnable run = () -> {
      DataContext context = DataManager.getInstance().getDataContext(contextComponent);
      ActionUtil.invokeAction(action, context, place != null ? place : ActionPlaces.UNKNOWN, inputEvent, null);
    };
    if (now || SwingUtilities.isEventDispatchThread()) run.run();
    else SwingUtilities.invokeLater(run);
  }

  // ---- keyboard shortcuts ----

  /** Installs a global key dispatcher that runs actions bound to key strokes in the active keymap or on focused components. */
  public synchronized void installShortcutDispatcher() {
    if (myDispatcher != null) return;
    myDispatcher = this::dispatchKeyEvent;
    KeyboardFocusManager.getCurrentKeyboardFocusManager().addKeyEventDispatcher(myDispatcher);
  }

  @SuppressWarnings("unchecked")
  private boolean dispatchKeyEvent(KeyEvent e) {
    if (e.getID() != KeyEvent.KEY_PRESSED || e.isConsumed()) return false;
    int code = e.getKeyCode();
    if (code == KeyEvent.VK_SHIFT || code == KeyEvent.VK_CONTROL || code == KeyEvent.VK_ALT || code == KeyEvent.VK_META) return false;
    KeyStroke stroke = KeyStroke.getKeyStrokeForEvent(e);
    Component focus = e.getComponent();
    KeyStroke pending = myPendingFirstStroke;
    myPendingFirstStroke = null;

    List<AnAction> candidates = new ArrayList<>();
    boolean startsTwoStroke = false;
    // actions registered on the focused component and its ancestors come first
    for (Component c = focus; c != null; c = c.getParent()) {
      if (c instanceof JComponent jc && jc.getClientProperty(AnAction.ACTIONS_KEY) instanceof List<?> list) {
        for (AnAction action : (List<AnAction>)list) {
          int match = match(action.getShortcutSet().getShortcuts(), pending, stroke);
          if (match == 2 && !candidates.contains(action)) candidates.add(action);
          if (match == 1) startsTwoStroke = true;
        }
      }
    }
    Keymap keymap = KeymapManager.getInstance().getActiveKeymap();
    for (String id : keymap.getActionIds()) {
      int match = match(keymap.getShortcuts(id), pending, stroke);
      if (match == 0) continue;
      if (match == 1) { startsTwoStroke = true; continue; }
      AnAction action = getAction(id);
      if (action != null && !candidates.contains(action)) candidates.add(action);
    }
    if (candidates.isEmpty()) {
      if (startsTwoStroke) {
        myPendingFirstStroke = stroke;
        e.consume();
        return true;
      }
      return false;
    }
    DataContext context = DataManager.getInstance().getDataContext(focus);
    for (ActionPromoter promoter : myPromoters) {
      try {
        List<AnAction> promoted = promoter.promote(candidates, context);
        if (promoted != null && !promoted.isEmpty()) {
          List<AnAction> reordered = new ArrayList<>(promoted);
          for (AnAction a : candidates) if (!reordered.contains(a)) reordered.add(a);
          candidates = reordered;
        }
      }
      catch (RuntimeException ignored) {
      }
    }
    for (AnAction action : candidates) {
      AnActionEvent event = AnActionEvent.createFromAnAction(action, e, ActionPlaces.KEYBOARD_SHORTCUT, context);
      if (ActionUtil.lastUpdateAndCheckDumb(action, event, true)) {
        ActionUtil.performActionDumbAwareWithCallbacks(action, event);
        e.consume();
        return true;
      }
    }
    return false;
  }

  /** 0 = no match, 1 = first stroke of a two-stroke shortcut, 2 = complete match. */
  private static int match(Shortcut[] shortcuts, KeyStroke pending, KeyStroke stroke) {
    int result = 0;
    for (Shortcut shortcut : shortcuts) {
      if (!(shortcut instanceof KeyboardShortcut ks)) continue;
      if (pending == null) {
        if (ks.getFirstKeyStroke().equals(stroke)) {
          if (ks.getSecondKeyStroke() == null) return 2;
          result = 1;
        }
      }
      else if (ks.getFirstKeyStroke().equals(pending) && stroke.equals(ks.getSecondKeyStroke())) {
        return 2;
      }
    }
    return result;
  }
}
