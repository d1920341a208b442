// Stand-in for the IntelliJ Platform: a tool window (a panel of the main window holding contents), written from the plug-in's call sites.
package com.intellij.openapi.wm;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.project.Project;
import com.intellij.ui.content.ContentManager;

import javax.swing.Icon;
import javax.swing.JComponent;
import java.util.List;

public interface ToolWindow {
  String getId();

  Project getProject();

  ContentManager getContentManager();

  JComponent getComponent();

  Disposable getDisposable();

  boolean isDisposed();

  boolean isActive();

  boolean isVisible();

  boolean isAvailable();

  void setAvailable(boolean available);

  void setAvailable(boolean available, Runnable runnable);

  void activate(Runnable runnable);

  void activate(Runnable runnable, boolean autoFocusContents);

  void show();

  void show(Runnable runnable);

  void hide();

  void hide(Runnable runnable);

  ToolWindowAnchor getAnchor();

  void setAnchor(ToolWindowAnchor anchor, Runnable runnable);

  Icon getIcon();

  void setIcon(Icon icon);

  String getTitle();

  void setTitle(String title);

  String getStripeTitle();

  void setStripeTitle(String title);

  void setTitleActions(List<? extends AnAction> actions);

  List<AnAction> getTitleActions();

  void remove();
}
