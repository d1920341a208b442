// Stand-in for the IntelliJ Platform: fills Swing menus from action groups (updating each action first), a helper of the stand-in host.
package com.intellij.openapi.actionSystem.impl;

import com.intellij.openapi.actionSystem.ActionGroup;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.DataContext;
import com.intellij.openapi.actionSystem.Presentation;
import com.intellij.openapi.actionSystem.Separator;
import com.intellij.openapi.actionSystem.ToggleAction;
import com.intellij.openapi.actionSystem.ex.ActionUtil;

import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComponent;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.event.MenuEvent;
import javax.swing.event.MenuListener;
import java.util.ArrayList;
import java.util.List;

/**
 * Turns an action group into Swing menu entries: expand updates each child on a fresh clone of its
 * template presentation, drops children that are invisible or whose update throws, inlines
 * non-popup subgroups recursively and keeps no leading, doubled or trailing separators. fill adds
 * the entries to a JPopupMenu or JMenu, subgroups become JMenus refilled whenever selected, toggle
 * actions become check box items, and a click updates again and performs only when enabled and
 * visible.
 */
public final class ActionMenuBuilder {
  private ActionMenuBuilder() {
  }

  /** One visible entry of an expanded group: an action with its updated presentation, or a separator. */
  public static final class Item {
    public final AnAction action;
    public final Presentation presentation;
    public final boolean separator;
    public final String separatorText;

    Item(AnAction action, Presentation presentation, boolean separator, String separatorText) {
      this.action = action;
      this.presentation = presentation;
      this.separator = separator;
      this.separatorText = separatorText;
    }
  }

  /** Expands a group: non-popup subgroups are inlined, invisible actions dropped, separators collapsed. */
  public static List<Item> expand(ActionGroup group, DataContext context, String place) {
    List<Item> result = new ArrayList<>();
    AnActionEvent groupEvent = AnActionEvent.createFromDataContext(place, group.getTemplatePresentation().clone(), context);
    for (AnAction child : group.getChildren(groupEvent)) {
      if (child == null) continue;
      if (child instanceof Separator separator) {
        if (!result.isEmpty() && !result.get(result.size() - 1).separator) {
          result.add(new Item(child, null, true, separator.getText()));
        }
        continue;
      }
      Presentation presentation = child.getTemplatePresentation().clone();
      AnActionEvent event = AnActionEvent.createFromDataContext(place, presentation, context);
      if (!ActionUtil.performDumbAwareUpdate(child, event, false) || !presentation.isVisible()) continue;
      if (child instanceof ActionGroup subGroup && !subGroup.isPopup()) {
        List<Item> inner = expand(subGroup, context, place);
        result.addAll(inner);
      }
      else {
        result.add(new Item(child, presentation, false, null));
      }
    }
    while (!result.isEmpty() && result.get(result.size() - 1).separator) result.remove(result.size() - 1);
    return result;
  }

  /** Adds menu items for the group's actions to a JPopupMenu or JMenu. */
  public static void fill(JComponent menu, ActionGroup group, DataContext context, String place) {
    for (Item item : expand(group, context, place)) {
      if (item.separator) {
        if (menu instanceof JPopupMenu popup) popup.addSeparator();
        else if (menu instanceof JMenu jMenu) jMenu.addSeparator();
        continue;
      }
      menu.add(createItem(item.action, item.presentation, context, place));
    }
  }

  private static JMenuItem createItem(AnAction action, Presentation presentation, DataContext context, String place) {
    String text = presentation.getText() != null ? presentation.getText().replace("_", "") : String.valueOf(action);
    if (action instanceof ActionGroup group) {
      JMenu subMenu = new JMenu(text);
      subMenu.setIcon(presentation.getIcon());
      subMenu.setEnabled(presentation.isEnabled());
      subMenu.addMenuListener(new MenuListener() {
        @Override
        public void menuSelected(MenuEvent e) {
          subMenu.removeAll();
          fill(subMenu, group, context, place);
        }

        @Override
        public void menuDeselected(MenuEvent e) {
        }

        @Override
        public void menuCanceled(MenuEvent e) {
        }
      });
      return subMenu;
    }
    JMenuItem item = action instanceof ToggleAction
                     ? new JCheckBoxMenuItem(text, Boolean.TRUE.equals(presentation.getClientProperty(ToggleAction.SELECTED_KEY)))
                     : new JMenuItem(text);
    item.setIcon(presentation.getIcon());
    item.setToolTipText(presentation.getDescription());
    item.setEnabled(presentation.isEnabled());
    item.addActionListener(e -> {
      AnActionEvent event = AnActionEvent.createFromDataContext(place, presentation, context);
      if (ActionUtil.lastUpdateAndCheckDumb(action, event, true)) {
        ActionUtil.performActionDumbAwareWithCallbacks(action, event);
      }
    });
    return item;
  }
}
