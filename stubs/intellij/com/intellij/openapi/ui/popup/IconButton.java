// Stand-in for the IntelliJ Platform: an icon button in a popup's title bar, written from the plug-in's call sites.
package com.intellij.openapi.ui.popup;


import javax.swing.Icon;

public class IconButton {
  private final String myTooltip;
  private final Icon myIcon;
  private final Icon myHovered;

  public IconButton(String tooltip, Icon icon) {
    this(tooltip, icon, icon);
  }

  public IconButton(String tooltip, Icon icon, Icon hovered) {
    myTooltip = tooltip;
    myIcon = icon;
    myHovered = hovered;
  }

  public String getTooltip() {
    return myTooltip;
  }

  public Icon getIcon() {
    return myIcon;
  }

  public Icon getHovered() {
    return myHovered;
  }
}
