// Stand-in for the IntelliJ Platform: creates component, list and action-group popups as Swing windows, written from the plug-in's call sites.
package com.intellij.openapi.ui.popup;

import com.intellij.openapi.actionSystem.ActionGroup;
import com.intellij.openapi.actionSystem.ActionPlaces;
import com.intellij.openapi.actionSystem.DataContext;
import com.intellij.openapi.ui.popup.impl.ActionGroupPopupStep;
import com.intellij.openapi.ui.popup.impl.ComponentPopupBuilderImpl;
import com.intellij.openapi.ui.popup.impl.ListPopupImpl;

import javax.swing.JComponent;

public class JBPopupFactory {
  /**
   * A single instance made here, where the IntelliJ Platform gets JBPopupFactory as an application
   * service.
   */
  private static final JBPopupFactory ourInstance = new JBPopupFactory();

  public enum ActionSelectionAid {
    NUMBERING, ALPHA_NUMBERING, SPEEDSEARCH, MNEMONICS
  }

  protected JBPopupFactory() {
  }

  public static JBPopupFactory getInstance() {
    return ourInstance;
  }

  public ComponentPopupBuilder createComponentPopupBuilder(JComponent content, JComponent preferableFocusComponent) {
    return new ComponentPopupBuilderImpl(content, preferableFocusComponent);
  }

  public ListPopup createListPopup(ListPopupStep<?> step) {
    return new ListPopupImpl(step);
  }

  public ListPopup createActionGroupPopup(String title, ActionGroup actionGroup, DataContext dataContext,
                                                   ActionSelectionAid selectionAidMethod, boolean showDisabledActions) {
    return createActionGroupPopup(title, actionGroup, dataContext, selectionAidMethod, showDisabledActions, ActionPlaces.POPUP);
  }

  public ListPopup createActionGroupPopup(String title, ActionGroup actionGroup, DataContext dataContext,
                                                   ActionSelectionAid selectionAidMethod, boolean showDisabledActions,
                                                   String actionPlace) {
    // The selection aid is ignored in this stub, where the IntelliJ Platform uses it for
    // numbering, mnemonics or speed search.
    return new ListPopupImpl(new ActionGroupPopupStep(title, actionGroup, dataContext,
                                                      actionPlace != null ? actionPlace : ActionPlaces.POPUP, showDisabledActions));
  }
}
