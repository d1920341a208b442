// Stand-in for the IntelliJ Platform: a popup window holding a component, written from the plug-in's call sites.
package com.intellij.openapi.ui.popup;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.actionSystem.DataContext;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;
import com.intellij.ui.awt.RelativePoint;

import javax.swing.JComponent;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.event.InputEvent;

public interface JBPopup extends Disposable {
  void show(RelativePoint point);

  void showInScreenCoordinates(Component owner, Point point);

  void showInBestPositionFor(Editor editor);

  void showInBestPositionFor(DataContext dataContext);

  void showUnderneathOf(Component component);

  void showInCenterOf(Component component);

  void showInFocusCenter();

  void showCenteredInCurrentWindow(Project project);

  void cancel();

  void closeOk(InputEvent e);

  boolean canClose();

  boolean isVisible();

  boolean isDisposed();

  boolean isFocused();

  JComponent getContent();

  Dimension getSize();

  void setSize(Dimension size);

  Point getLocationOnScreen();

  void setLocation(Point screenPoint);

  void setMinimumSize(Dimension size);

  void setRequestFocus(boolean requestFocus);

  void pack(boolean width, boolean height);

  void moveToFitScreen();

  void addListener(JBPopupListener listener);

  void removeListener(JBPopupListener listener);
}
