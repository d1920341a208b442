// Stand-in for the IntelliJ Platform: a tool window as a Swing panel showing its selected content, written from the plug-in's call sites.
package com.intellij.openapi.wm.impl;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.actionSystem.ActionPlaces;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.DataContext;
import com.intellij.openapi.actionSystem.impl.ActionButton;
import com.intellij.openapi.actionSystem.ActionToolbar;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Disposer;
import com.intellij.openapi.wm.ToolWindow;
import com.intellij.openapi.wm.ToolWindowAnchor;
import com.intellij.openapi.wm.ToolWindowFactory;
import com.intellij.openapi.wm.ToolWindowManager;
import com.intellij.ui.content.Content;
import com.intellij.ui.content.ContentManager;
import com.intellij.ui.content.ContentManagerEvent;
import com.intellij.ui.content.ContentManagerListener;
import com.intellij.ui.content.impl.ContentManagerImpl;
import com.intellij.ide.DataManager;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public final class ToolWindowImpl implements ToolWindow {
  private static final Logger LOG = Logger.getLogger(ToolWindowImpl.class.getName());

  private final ToolWindowManager myManager;
  private final String myId;
  private final ToolWindowFactory myFactory;
  private final ContentManagerImpl myContentManager;
  private final JPanel myComponent = new JPanel(new BorderLayout());
  private final JPanel myHeader = new JPanel(new BorderLayout());
  private final JLabel myTitleLabel = new JLabel();
  private final JPanel myTitleActionsPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT, 2, 0));
  private final JPanel myContentHolder = new JPanel(new BorderLayout());
  private final Disposable myDisposable = () -> { };
  private final List<AnAction> myTitleActions = new ArrayList<>();

  private ToolWindowAnchor myAnchor;
  private Icon myIcon;
  private String myTitle;
  private String myStripeTitle;
  private boolean myAvailable = true;
  private boolean myVisible;
  private boolean myContentCreated;
  private boolean myDisposed;

  public ToolWindowImpl(ToolWindowManager manager, String id, ToolWindowFactory factory,
                        ToolWindowAnchor anchor) {
    myManager = manager;
    myId = id;
    myFactory = factory;
    myAnchor = anchor;
    myStripeTitle = id;
    myContentManager = new ContentManagerImpl(myDisposable);
    myHeader.setBorder(BorderFactory.createEmptyBorder(2, 6, 2, 2));
    myTitleLabel.setText(id);
    myHeader.add(myTitleLabel, BorderLayout.WEST);
    myTitleActionsPanel.setOpaque(false);
    myHeader.add(myTitleActionsPanel, BorderLayout.EAST);
    myComponent.add(myHeader, BorderLayout.NORTH);
    myComponent.add(myContentHolder, BorderLayout.CENTER);
    myComponent.putClientProperty(ToolWindow.class, this);
    DataManager.registerDataProvider(myComponent, dataId -> "TOOL_WINDOW".equals(dataId) ? this : null);
    myContentManager.addContentManagerListener(new ContentManagerListener() {
      @Override
      public void contentAdded(ContentManagerEvent event) {
        showSelectedContent();
      }

      @Override
      public void contentRemoved(ContentManagerEvent event) {
        showSelectedContent();
      }

      @Override
      public void selectionChanged(ContentManagerEvent event) {
        showSelectedContent();
      }
    });
  }

  private void showSelectedContent() {
    Runnable update = () -> {
      myContentHolder.removeAll();
      Content selected = myContentManager.getSelectedContent();
      if (selected == null && myContentManager.getContentCount() > 0) selected = myContentManager.getContent(0);
      if (selected != null) myContentHolder.add(selected.getComponent(), BorderLayout.CENTER);
      myContentHolder.revalidate();
      myContentHolder.repaint();
    };
    if (SwingUtilities.isEventDispatchThread()) update.run();
    else SwingUtilities.invokeLater(update);
  }

  private void ensureContent() {
    if (myContentCreated || myFactory == null) return;
    myContentCreated = true;
    try {
      myFactory.createToolWindowContent(getProject(), this);
    }
    catch (RuntimeException e) {
      LOG.log(Level.WARNING, "Creating the content of tool window " + myId + " failed", e);
    }
  }

  @Override public String getId() { return myId; }

  @Override public Project getProject() { return myManager.getProject(); }

  @Override public ContentManager getContentManager() { return myContentManager; }

  @Override public JComponent getComponent() { return myComponent; }

  @Override public Disposable getDisposable() { return myDisposable; }

  @Override public boolean isDisposed() { return myDisposed; }

  @Override public boolean isActive() { return myVisible && myId.equals(myManager.getActiveToolWindowId()); }

  @Override public boolean isVisible() { return myVisible; }

  @Override public boolean isAvailable() { return myAvailable; }

  @Override
  public void setAvailable(boolean available) {
    setAvailable(available, null);
  }

  @Override
  public void setAvailable(boolean available, Runnable runnable) {
    myAvailable = available;
    if (!available) myVisible = false;
    myManager.toolWindowChanged();
    if (runnable != null) runnable.run();
  }

  @Override
  public void activate(Runnable runnable) {
    activate(runnable, true);
  }

  @Override
  public void activate(Runnable runnable, boolean autoFocusContents) {
    showInternal(true);
    // The autoFocusContents flag is ignored, so keyboard focus is never moved into the content;
    // the platform focuses the content when asked to.
    if (runnable != null) SwingUtilities.invokeLater(runnable);
  }

  @Override
  public void show() {
    show(null);
  }

  @Override
  public void show(Runnable runnable) {
    showInternal(false);
    if (runnable != null) SwingUtilities.invokeLater(runnable);
  }

  private void showInternal(boolean activate) {
    if (myDisposed) return;
    ensureContent();
    myAvailable = true;
    myVisible = true;
    showSelectedContent();
    myManager.toolWindowShown(this, activate || myManager.getActiveToolWindowId() == null);
  }

  @Override
  public void hide() {
    hide(null);
  }

  @Override
  public void hide(Runnable runnable) {
    myVisible = false;
    myManager.toolWindowHidden(this);
    if (runnable != null) SwingUtilities.invokeLater(runnable);
  }

  @Override public ToolWindowAnchor getAnchor() { return myAnchor; }

  @Override
  public void setAnchor(ToolWindowAnchor anchor, Runnable runnable) {
    // Only the stored anchor changes, and the panel is not moved to another side of the frame as
    // in the platform; the runnable runs at once.
    myAnchor = anchor;
    if (runnable != null) runnable.run();
  }

  @Override public Icon getIcon() { return myIcon; }

  @Override
  public void setIcon(Icon icon) {
    myIcon = icon;
    myTitleLabel.setIcon(icon);
    myManager.toolWindowChanged();
  }

  @Override public String getTitle() { return myTitle; }

  @Override
  public void setTitle(String title) {
    myTitle = title;
    myTitleLabel.setText(title == null || title.isEmpty() ? myId : myId + ": " + title);
  }

  @Override public String getStripeTitle() { return myStripeTitle; }

  @Override public void setStripeTitle(String title) { myStripeTitle = title; }

  @Override
  public void setTitleActions(List<? extends AnAction> actions) {
    myTitleActions.clear();
    myTitleActions.addAll(actions);
    Runnable update = () -> {
      myTitleActionsPanel.removeAll();
      for (AnAction action : myTitleActions) {
        myTitleActionsPanel.add(new ActionButton(action, action.getTemplatePresentation().clone(), ActionPlaces.TOOLBAR,
                                                 ActionToolbar.DEFAULT_MINIMUM_BUTTON_SIZE) {
          @Override
          protected DataContext getDataContext() {
            return DataManager.getInstance().getDataContext(myContentHolder.getComponentCount() > 0 ? myContentHolder.getComponent(0) : myComponent);
          }
        });
      }
      myTitleActionsPanel.revalidate();
      myTitleActionsPanel.repaint();
    };
    if (SwingUtilities.isEventDispatchThread()) update.run();
    else SwingUtilities.invokeLater(update);
  }

  @Override public List<AnAction> getTitleActions() { return new ArrayList<>(myTitleActions); }

  @Override
  public void remove() {
    myManager.unregisterToolWindow(myId);
  }

  /** Disposes the contents; called when the tool window is unregistered. */
  public void disposeWindow() {
    if (myDisposed) return;
    myDisposed = true;
    myVisible = false;
    myContentManager.removeAllContents(true);
    try {
      Disposer.dispose(myDisposable);
    }
    catch (RuntimeException ignored) {
    }
  }

  @Override
  public String toString() {
    return "ToolWindow(" + myId + ")";
  }
}
