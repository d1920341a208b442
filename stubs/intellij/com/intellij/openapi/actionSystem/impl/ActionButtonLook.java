// Stand-in for the IntelliJ Platform: how an action button paints its background and border, written from the plug-in's call sites.
package com.intellij.openapi.actionSystem.impl;

import com.intellij.openapi.actionSystem.ActionButtonComponent;

import javax.swing.Icon;
import javax.swing.JComponent;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;

/**
 * Paints antialiased round rectangles with arc 6: the normal state draws only an explicitly set
 * background and no border, and the pushed state gets a darker translucent fill than popped or
 * selected.
 */
public abstract class ActionButtonLook {
  public void paintBackground(Graphics g, JComponent component, int state) {
    if (state == ActionButtonComponent.NORMAL && !component.isBackgroundSet()) return;
    Color color = state == ActionButtonComponent.PUSHED ? new Color(0, 0, 0, 40)
                  : state == ActionButtonComponent.POPPED || state == ActionButtonComponent.SELECTED ? new Color(0, 0, 0, 22)
                  : component.getBackground();
    Rectangle rect = new Rectangle(component.getSize());
    paintLookBackground(g, rect, color);
  }

  public void paintBorder(Graphics g, JComponent component, int state) {
    if (state == ActionButtonComponent.NORMAL) return;
    Rectangle rect = new Rectangle(component.getSize());
    paintLookBorder(g, rect, new Color(0, 0, 0, 60));
  }

  public void paintIcon(Graphics g, JComponent component, Icon icon, int x, int y) {
    icon.paintIcon(component, g, x, y);
  }

  public void paintLookBackground(Graphics g, Rectangle rect, Color color) {
    Graphics2D g2 = (Graphics2D)g.create();
    try {
      g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
      g2.setColor(color);
      g2.fillRoundRect(rect.x, rect.y, rect.width, rect.height, 6, 6);
    }
    finally {
      g2.dispose();
    }
  }

  public void paintLookBorder(Graphics g, Rectangle rect, Color color) {
    Graphics2D g2 = (Graphics2D)g.create();
    try {
      g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
      g2.setColor(color);
      g2.drawRoundRect(rect.x, rect.y, rect.width - 1, rect.height - 1, 6, 6);
    }
    finally {
      g2.dispose();
    }
  }
}
