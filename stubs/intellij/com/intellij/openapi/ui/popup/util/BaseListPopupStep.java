// Stand-in for the IntelliJ Platform: a list popup step over a list of values, written from the plug-in's call sites.
package com.intellij.openapi.ui.popup.util;

import com.intellij.openapi.ui.popup.ListPopupStep;
import com.intellij.openapi.ui.popup.ListSeparator;
import com.intellij.openapi.ui.popup.PopupStep;

import javax.swing.Icon;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class BaseListPopupStep<T> implements ListPopupStep<T> {
  private String myTitle;
  private List<T> myValues = new ArrayList<>();
  private List<? extends Icon> myIcons;
  /**
   * Nothing in this stub sets this field, so it stays -1. IntelliJ's step has
   * setDefaultOptionIndex to change it.
   */
  private int myDefaultOptionIndex = -1;

  public BaseListPopupStep() {
  }

  public BaseListPopupStep(String title, List<? extends T> values) {
    this(title, values, null);
  }

  @SafeVarargs
  public BaseListPopupStep(String title, T ... values) {
    this(title, Arrays.asList(values), null);
  }

  public BaseListPopupStep(String title, List<? extends T> values, List<? extends Icon> icons) {
    init(title, values, icons);
  }

  protected final void init(String title, List<? extends T> values, List<? extends Icon> icons) {
    myTitle = title;
    myValues = new ArrayList<>(values);
    myIcons = icons;
  }

  @Override
  public String getTitle() {
    return myTitle;
  }

  @Override
  public List<T> getValues() {
    return myValues;
  }

  @Override
  public PopupStep<?> onChosen(T selectedValue, boolean finalChoice) {
    return FINAL_CHOICE;
  }

  @Override
  public boolean hasSubstep(T selectedValue) {
    return false;
  }

  @Override
  public void canceled() {
  }

  @Override
  public boolean isSelectable(T value) {
    return true;
  }

  @Override
  public String getTextFor(T value) {
    return String.valueOf(value);
  }

  @Override
  public Icon getIconFor(T value) {
    int index = myValues.indexOf(value);
    return myIcons != null && index >= 0 && index < myIcons.size() ? myIcons.get(index) : null;
  }

  @Override
  public ListSeparator getSeparatorAbove(T value) {
    return null;
  }

  @Override
  public int getDefaultOptionIndex() {
    return myDefaultOptionIndex;
  }
}
