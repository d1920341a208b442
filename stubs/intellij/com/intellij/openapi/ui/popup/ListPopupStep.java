// Stand-in for the IntelliJ Platform: a popup step showing a list of values, written from the plug-in's call sites.
package com.intellij.openapi.ui.popup;


import javax.swing.Icon;
import java.util.List;

public interface ListPopupStep<T> extends PopupStep<T> {
  List<T> getValues();

  String getTextFor(T value);

  Icon getIconFor(T value);

  ListSeparator getSeparatorAbove(T value);

  int getDefaultOptionIndex();
}
