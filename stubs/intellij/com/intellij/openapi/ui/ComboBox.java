// Stand-in for the IntelliJ Platform: the platform's combo box, a JComboBox, written from the plug-in's call sites.
package com.intellij.openapi.ui;


import javax.swing.ComboBoxModel;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;

public class ComboBox<E> extends JComboBox<E> {
  public ComboBox() {
    super();
  }

  public ComboBox(E [] items) {
    super(items);
  }

  public ComboBox(ComboBoxModel<E> model) {
    super(model);
  }

  public ComboBox(int width) {
    super();
    setMinimumAndPreferredWidth(width);
  }

  public ComboBox(ComboBoxModel<E> model, int width) {
    super(model);
    setMinimumAndPreferredWidth(width);
  }

  public void setMinimumAndPreferredWidth(int width) {
    java.awt.Dimension preferred = getPreferredSize();
    setPreferredSize(new java.awt.Dimension(width, preferred.height));
    setMinimumSize(new java.awt.Dimension(width, preferred.height));
  }

  public void setSwingPopup(boolean swingPopup) {
  }

  /** The popup of the current basic look-and-feel UI, or null when the UI has none. */
  public javax.swing.plaf.basic.ComboPopup getPopup() {
    Object popup = getUI() == null ? null : getUI().getAccessibleChild(this, 0);
    return popup instanceof javax.swing.plaf.basic.ComboPopup ? (javax.swing.plaf.basic.ComboPopup) popup : null;
  }
}
