// Stand-in for the IntelliJ Platform: a content holding a component, written from the plug-in's call sites.
package com.intellij.ui.content.impl;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.util.Disposer;
import com.intellij.ui.content.Content;
import com.intellij.ui.content.ContentManager;

import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JPanel;

public class ContentImpl implements Content {
  private JComponent myComponent;
  private JComponent myPreferredFocus;
  private String myDisplayName;
  private String myDescription;
  private Icon myIcon;
  private boolean myCloseable = true;
  private boolean myPinned;
  private Disposable myDisposer;
  private ContentManager myManager;
  private boolean myDisposed;

  /**
   * isPinnable is dropped here, unlike the platform's ContentImpl, which keeps it and reports it
   * through isPinnable.
   */
  public ContentImpl(JComponent component, String displayName, boolean isPinnable) {
    myComponent = component != null ? component : new JPanel();
    myDisplayName = displayName;
  }

  @Override public JComponent getComponent() { return myComponent; }

  @Override public void setComponent(JComponent component) { myComponent = component; }

  @Override public JComponent getPreferredFocusableComponent() { return myPreferredFocus != null ? myPreferredFocus : myComponent; }

  @Override public void setPreferredFocusableComponent(JComponent component) { myPreferredFocus = component; }

  @Override public String getDisplayName() { return myDisplayName; }

  @Override public void setDisplayName(String displayName) { myDisplayName = displayName; }

  @Override public String getTabName() { return myDisplayName; }

  @Override public String getDescription() { return myDescription; }

  @Override public void setDescription(String description) { myDescription = description; }

  @Override public Icon getIcon() { return myIcon; }

  @Override public void setIcon(Icon icon) { myIcon = icon; }

  @Override public boolean isCloseable() { return myCloseable; }

  @Override public void setCloseable(boolean closeable) { myCloseable = closeable; }

  @Override public boolean isPinned() { return myPinned; }

  @Override public void setPinned(boolean pinned) { myPinned = pinned; }

  @Override public boolean isSelected() { return myManager != null && myManager.isSelected(this); }

  @Override public Disposable getDisposer() { return myDisposer; }

  @Override public void setDisposer(Disposable disposer) { myDisposer = disposer; }

  @Override public ContentManager getManager() { return myManager; }

  public void setManager(ContentManager manager) { myManager = manager; }

  /**
   * Only the disposer given to setDisposer is disposed; the platform's ContentImpl also disposes
   * its component when that component is Disposable.
   */
  @Override
  public void dispose() {
    if (myDisposed) return;
    myDisposed = true;
    if (myDisposer != null) {
      try {
        Disposer.dispose(myDisposer);
      }
      catch (RuntimeException ignored) {
      }
    }
  }

  @Override
  public String toString() {
    return "Content(" + myDisplayName + ")";
  }
}
