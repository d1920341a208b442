// Stand-in for the IntelliJ Platform: a tool window panel with an optional toolbar and a content area, written from the plug-in's call sites.
package com.intellij.openapi.ui;


import javax.swing.JComponent;
import javax.swing.JPanel;
import java.awt.BorderLayout;

public class SimpleToolWindowPanel extends JPanel {
  private final boolean myVertical;
  private JComponent myToolbar;
  private JComponent myContent;

  public SimpleToolWindowPanel(boolean vertical) {
    this(vertical, false);
  }

  /**
   * The borderless flag is ignored in this stub, where the IntelliJ Platform uses it to decide
   * whether the panel gets a border.
   */
  public SimpleToolWindowPanel(boolean vertical, boolean borderless) {
    super(new BorderLayout());
    myVertical = vertical;
  }

  public boolean isVertical() {
    return myVertical;
  }

  public JComponent getToolbar() {
    return myToolbar;
  }

  public void setToolbar(JComponent toolbar) {
    if (myToolbar != null) remove(myToolbar);
    myToolbar = toolbar;
    if (toolbar != null) add(toolbar, myVertical ? BorderLayout.NORTH : BorderLayout.WEST);
    revalidate();
    repaint();
  }

  public JComponent getContent() {
    return myContent;
  }

  public void setContent(JComponent content) {
    if (myContent != null) remove(myContent);
    myContent = content;
    if (content != null) add(content, BorderLayout.CENTER);
    revalidate();
    repaint();
  }
}
