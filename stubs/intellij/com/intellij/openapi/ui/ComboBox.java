// Stand-in for the IntelliJ Platform: the platform's combo box, a JComboBox, written from the plug-in's call sites.
package com.intellij.openapi.ui;


import javax.swing.ComboBoxModel;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.ListCellRenderer;
import javax.swing.SwingUtilities;
import javax.swing.plaf.basic.BasicComboBoxUI;
import javax.swing.plaf.basic.BasicComboPopup;
import javax.swing.plaf.basic.ComboPopup;
import java.awt.Component;
import java.awt.Rectangle;

public class ComboBox<E> extends JComboBox<E> {
  private boolean swingPopup = true;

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

  /**
   * The platform's combo box UI is a basic one: the value, then an arrow button of its own beside it. Its popup, Swing's
   * or its own, is as wide as its rows.
   */
  @Override
  public void updateUI() {
    setUI(new BasicComboBoxUI() {
      @Override
      protected ComboPopup createPopup() {
        return new BasicComboPopup(comboBox) {
          @Override
          protected Rectangle computePopupBounds(int px, int py, int pw, int ph) {
            return super.computePopupBounds(px, py, Math.max(pw, list.getPreferredSize().width), ph);
          }
        };
      }
    });
    if (getRenderer() instanceof Component) SwingUtilities.updateComponentTreeUI((Component) getRenderer());
  }

  public void setMinimumAndPreferredWidth(int width) {
    java.awt.Dimension preferred = getPreferredSize();
    setPreferredSize(new java.awt.Dimension(width, preferred.height));
    setMinimumSize(new java.awt.Dimension(width, preferred.height));
  }

  public void setSwingPopup(boolean swingPopup) {
    this.swingPopup = swingPopup;
  }

  /** The platform's own popup (no Swing popup) draws its rows with the renderer the combo box has when it opens. */
  @Override
  public void firePopupMenuWillBecomeVisible() {
    ComboPopup popup = getPopup();
    if (!swingPopup && popup != null) popup.getList().setCellRenderer((ListCellRenderer) getRenderer());
    super.firePopupMenuWillBecomeVisible();
  }

  /** The popup of the current basic look-and-feel UI, or null when the UI has none. */
  public javax.swing.plaf.basic.ComboPopup getPopup() {
    Object popup = getUI() == null ? null : getUI().getAccessibleChild(this, 0);
    return popup instanceof javax.swing.plaf.basic.ComboPopup ? (javax.swing.plaf.basic.ComboPopup) popup : null;
  }
}
