// Stand-in for the IntelliJ Platform: an action button that shows the presentation's text next to its icon, written from the plug-in's call sites.
package com.intellij.openapi.actionSystem.impl;

import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.Presentation;

import javax.swing.Icon;
import javax.swing.UIManager;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.RenderingHints;

/**
 * Draws the presentation text, with underscores removed, to the right of the icon at a gap of 4
 * pixels and widens the preferred size to fit it. With empty text it sizes and paints like a plain
 * ActionButton, and disabled text is gray.
 */
public class ActionButtonWithText extends ActionButton {
  private static final int ICON_TEXT_GAP = 4;

  public ActionButtonWithText(AnAction action, Presentation presentation, String place,
                              Dimension minimumSize) {
    super(action, presentation, place, minimumSize);
    Font font = UIManager.getFont("Label.font");
    if (font != null) setFont(font);
  }

  private String getText() {
    String text = myPresentation.getText();
    return text == null ? "" : text.replace("_", "");
  }

  @Override
  public Dimension getPreferredSize() {
    if (isPreferredSizeSet()) return super.getPreferredSize();
    Dimension size = super.getPreferredSize();
    String text = getText();
    if (text.isEmpty() || getFont() == null) return size;
    FontMetrics fm = getFontMetrics(getFont());
    Icon icon = getIcon();
    Insets insets = getInsets();
    int w = insets.left + insets.right + fm.stringWidth(text) + (icon != null ? icon.getIconWidth() + ICON_TEXT_GAP : 0) + 4;
    int h = Math.max(size.height, fm.getHeight() + insets.top + insets.bottom);
    return new Dimension(Math.max(w, size.width), h);
  }

  @Override
  protected void paintComponent(Graphics g) {
    String text = getText();
    if (text.isEmpty()) {
      super.paintComponent(g);
      return;
    }
    ActionButtonLook look = getLook();
    int state = getPopState();
    look.paintBackground(g, this, state);
    Insets insets = getInsets();
    Icon icon = getIcon();
    int x = insets.left + 2;
    if (icon != null) {
      int y = insets.top + (getHeight() - insets.top - insets.bottom - icon.getIconHeight()) / 2;
      paintIconAt(g, icon, x, y);
      x += icon.getIconWidth() + ICON_TEXT_GAP;
    }
    Graphics2D g2 = (Graphics2D)g.create();
    try {
      g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
      g2.setFont(getFont());
      Color fg = getForeground() != null ? getForeground() : Color.DARK_GRAY;
      g2.setColor(isEnabled() ? fg : Color.GRAY);
      FontMetrics fm = g2.getFontMetrics();
      int baseline = insets.top + (getHeight() - insets.top - insets.bottom - fm.getHeight()) / 2 + fm.getAscent();
      g2.drawString(text, x, baseline);
    }
    finally {
      g2.dispose();
    }
    look.paintBorder(g, this, state);
  }
}
