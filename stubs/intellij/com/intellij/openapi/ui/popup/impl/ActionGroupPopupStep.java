// Stand-in for the IntelliJ Platform: the list step of an action-group popup; choosing an item runs its action once the popup closes, written from the plug-in's call sites.
package com.intellij.openapi.ui.popup.impl;

import com.intellij.openapi.actionSystem.ActionGroup;
import com.intellij.openapi.actionSystem.DataContext;
import com.intellij.openapi.actionSystem.ex.ActionUtil;
import com.intellij.openapi.actionSystem.impl.ActionMenuBuilder;
import com.intellij.openapi.ui.popup.ListSeparator;
import com.intellij.openapi.ui.popup.PopupStep;
import com.intellij.openapi.ui.popup.util.BaseListPopupStep;

import javax.swing.Icon;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class ActionGroupPopupStep extends BaseListPopupStep<ActionMenuBuilder.Item> {
  private final DataContext myContext;
  private final String myPlace;
  private final boolean myShowDisabled;
  private final Map<ActionMenuBuilder.Item, ListSeparator> mySeparators = new HashMap<>();
  private Runnable myFinalRunnable;

  public ActionGroupPopupStep(String title, ActionGroup group, DataContext context, String place,
                              boolean showDisabled) {
    myContext = context;
    myPlace = place;
    myShowDisabled = showDisabled;
    List<ActionMenuBuilder.Item> values = new ArrayList<>();
    ListSeparator pending = null;
    for (ActionMenuBuilder.Item item : ActionMenuBuilder.expand(group, context, place)) {
      if (item.separator) {
        pending = new ListSeparator(item.separatorText);
        continue;
      }
      if (!showDisabled && !item.presentation.isEnabled()) continue;
      if (pending != null && !values.isEmpty()) mySeparators.put(item, pending);
      pending = null;
      values.add(item);
    }
    init(title, values, null);
  }

  @Override
  public String getTextFor(ActionMenuBuilder.Item value) {
    String text = value.presentation.getText();
    return text == null ? String.valueOf(value.action) : text.replace("_", "");
  }

  @Override
  public Icon getIconFor(ActionMenuBuilder.Item value) {
    return value.presentation.getIcon();
  }

  @Override
  public ListSeparator getSeparatorAbove(ActionMenuBuilder.Item value) {
    return mySeparators.get(value);
  }

  @Override
  public boolean isSelectable(ActionMenuBuilder.Item value) {
    return value.presentation.isEnabled();
  }

  @Override
  public boolean hasSubstep(ActionMenuBuilder.Item value) {
    return value.action instanceof ActionGroup;
  }

  @Override
  public PopupStep<?> onChosen(ActionMenuBuilder.Item value, boolean finalChoice) {
    if (value.action instanceof ActionGroup group) {
      return new ActionGroupPopupStep(null, group, myContext, myPlace, myShowDisabled);
    }
    myFinalRunnable = () -> ActionUtil.invokeAction(value.action, myContext, myPlace, null, null);
    return FINAL_CHOICE;
  }

  @Override
  public Runnable getFinalRunnable() {
    return myFinalRunnable;
  }
}
