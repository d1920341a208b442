/*
 * A JButton drawn in the IDE's small font, with both getInsets overloads returning empty insets so
 * the button has no padding around its text.
 */
package com.github.cyvotia.toolWindow;

import com.intellij.util.ui.JBUI;

import java.awt.Insets;

import javax.swing.JButton;

import org.jetbrains.annotations.NotNull;

class SmallButton extends JButton {
  public SmallButton(@NotNull String text) {
    super(text);
    setFont(JBUI.Fonts.smallFont());
  }

  @Override
  public Insets getInsets(Insets rv) {
    return getInsets();
  }

  @Override
  public Insets getInsets() {
    return JBUI.emptyInsets();
  }
}
