// Stand-in for the IntelliJ Platform: a separator line (with optional text) above a list item, written from the plug-in's call sites.
package com.intellij.openapi.ui.popup;


import javax.swing.Icon;

public class ListSeparator {
  private final String myText;
  private final Icon myIcon;

  public ListSeparator() {
    this("");
  }

  public ListSeparator(String text) {
    this(text, null);
  }

  public ListSeparator(String text, Icon icon) {
    myText = text == null ? "" : text;
    myIcon = icon;
  }

  public String getText() {
    return myText;
  }

  public Icon getIcon() {
    return myIcon;
  }
}
