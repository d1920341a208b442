// Stand-in for the IntelliJ Platform: an action with a template presentation, shortcuts, update() and actionPerformed(), written from the plug-in's call sites.
package com.intellij.openapi.actionSystem;

import com.intellij.openapi.project.DumbAware;

import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.KeyStroke;
import java.util.ArrayList;
import java.util.List;

public abstract class AnAction {
  /** Client property of a component holding the actions registered on it with registerCustomShortcutSet. */
  public static final String ACTIONS_KEY = "AnAction.shortcutSet";

  private final Presentation myTemplatePresentation = new Presentation();
  private ShortcutSet myShortcutSet = CustomShortcutSet.EMPTY;

  public AnAction() {
  }

  public AnAction(Icon icon) {
    this(null, null, icon);
  }

  public AnAction(String text) {
    this(text, null, null);
  }

  public AnAction(String text, String description, Icon icon) {
    myTemplatePresentation.setText(text);
    myTemplatePresentation.setDescription(description);
    myTemplatePresentation.setIcon(icon);
  }

  public final Presentation getTemplatePresentation() {
    return myTemplatePresentation;
  }

  public final String getTemplateText() {
    return myTemplatePresentation.getText();
  }

  public final ShortcutSet getShortcutSet() {
    return myShortcutSet;
  }

  public final void setShortcutSet(ShortcutSet shortcutSet) {
    myShortcutSet = shortcutSet;
  }

  /** Sets the shortcut set and makes it active while focus is inside the component (or everywhere when component is null). */
  @SuppressWarnings("unchecked")
  public final void registerCustomShortcutSet(ShortcutSet shortcutSet, JComponent component) {
    setShortcutSet(shortcutSet);
    if (component != null) {
      Object existing = component.getClientProperty(ACTIONS_KEY);
      List<AnAction> list = existing instanceof List ? (List<AnAction>)existing : new ArrayList<>();
      if (!list.contains(this)) list.add(this);
      component.putClientProperty(ACTIONS_KEY, list);
    }
  }

  public final void registerCustomShortcutSet(int keyCode, int modifiers, JComponent component) {
    registerCustomShortcutSet(new CustomShortcutSet(KeyStroke.getKeyStroke(keyCode, modifiers)), component);
  }

  public final void copyShortcutFrom(AnAction sourceAction) {
    setShortcutSet(sourceAction.getShortcutSet());
  }

  public final void copyFrom(AnAction sourceAction) {
    myTemplatePresentation.copyFrom(sourceAction.getTemplatePresentation());
    copyShortcutFrom(sourceAction);
  }

  public ActionUpdateThread getActionUpdateThread() {
    return ActionUpdateThread.BGT;
  }

  /** Updates the event's presentation; the default leaves it as it is. */
  public void update(AnActionEvent e) {
  }

  public void beforeActionPerformedUpdate(AnActionEvent e) {
    update(e);
  }

  public abstract void actionPerformed(AnActionEvent e);

  @Override
  public String toString() {
    String text = myTemplatePresentation.getText();
    return text != null ? text : getClass().getName();
  }
}
