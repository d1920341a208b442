// Stand-in for the IntelliJ Platform: the tool windows of a project, shown as tabs of one side panel of the main window, written from the plug-in's call sites.
package com.intellij.openapi.wm;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.wm.ex.ToolWindowManagerListener;
import com.intellij.openapi.wm.impl.ToolWindowImpl;

import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;
import java.awt.BorderLayout;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Holds the project's tool windows. Visible, available tool windows are tabs of getComponent(), which the host's
 * start places beside the editor area. Listeners on ToolWindowManagerListener.TOPIC (project bus) hear about changes.
 */
public class ToolWindowManager {
  private static final Logger LOG = Logger.getLogger(ToolWindowManager.class.getName());
  private static final Map<Project, ToolWindowManager> ourManagers = new WeakHashMap<>();

  private final Project myProject;
  private final Map<String, ToolWindowImpl> myToolWindows = new LinkedHashMap<>();
  private final JPanel myPanel = new JPanel(new BorderLayout());
  private final JTabbedPane myTabs = new JTabbedPane(JTabbedPane.TOP);
  private String myActiveId;
  private boolean myUpdatingTabs;
  /** Per-side panels (host layout by anchor); once one is asked for, tool windows are shown on their own side. */
  private final Map<ToolWindowAnchor, JPanel> myAnchorPanels = new java.util.EnumMap<>(ToolWindowAnchor.class);
  private final Map<ToolWindowAnchor, JTabbedPane> myAnchorTabs = new java.util.EnumMap<>(ToolWindowAnchor.class);

  protected ToolWindowManager(Project project) {
    myProject = project;
    myPanel.add(myTabs, BorderLayout.CENTER);
    myPanel.setVisible(false);
    myTabs.addChangeListener(e -> {
      if (myUpdatingTabs) return;
      int index = myTabs.getSelectedIndex();
      if (index >= 0) {
        String id = myTabs.getTitleAt(index);
        ToolWindowImpl window = myToolWindows.get(id);
        if (window != null && !id.equals(myActiveId)) window.activate(null);
      }
    });
  }

  public static ToolWindowManager getInstance(Project project) {
    synchronized (ourManagers) {
      return ourManagers.computeIfAbsent(project, ToolWindowManager::new);
    }
  }

  public Project getProject() {
    return myProject;
  }

  /** The panel showing visible tool windows; the host's start adds it to the main window. */
  public JComponent getComponent() {
    return myPanel;
  }

  /**
   * For the host's start: the panel showing the visible tool windows docked to that side (tabs when several).
   * Once used, getComponent() stays empty and each tool window shows in the panel of its anchor.
   */
  public synchronized JComponent getComponent(ToolWindowAnchor anchor) {
    JPanel panel = myAnchorPanels.get(anchor);
    if (panel == null) {
      JTabbedPane tabs = new JTabbedPane(anchor == ToolWindowAnchor.BOTTOM ? JTabbedPane.BOTTOM : JTabbedPane.TOP);
      panel = new JPanel(new BorderLayout());
      panel.add(tabs, BorderLayout.CENTER);
      panel.setVisible(false);
      tabs.addChangeListener(e -> {
        if (myUpdatingTabs) return;
        int index = tabs.getSelectedIndex();
        if (index >= 0) {
          String id = tabs.getTitleAt(index);
          ToolWindowImpl window = myToolWindows.get(id);
          if (window != null && !id.equals(myActiveId)) window.activate(null);
        }
      });
      myAnchorPanels.put(anchor, panel);
      myAnchorTabs.put(anchor, tabs);
      refreshTabs();
    }
    return panel;
  }

  private synchronized JTabbedPane tabsFor(ToolWindowImpl window) {
    if (myAnchorTabs.isEmpty()) return myTabs;
    ToolWindowAnchor anchor = window.getAnchor() == null ? ToolWindowAnchor.RIGHT : window.getAnchor();
    getComponent(anchor);
    return myAnchorTabs.get(anchor);
  }

  // ---- registration (host) ----

  /** Registers a tool window declared in plugin.xml: runs factory.init and shouldBeAvailable; content is created on first show. */
  public ToolWindow registerToolWindow(String id, ToolWindowFactory factory, Icon icon,
                                                ToolWindowAnchor anchor) {
    ToolWindowImpl window;
    synchronized (this) {
      ToolWindowImpl existing = myToolWindows.get(id);
      // A second registration of the same id returns the window already held and ignores the new
      // factory, icon and anchor, while the platform rejects a duplicate id with an
      // IllegalArgumentException.
      if (existing != null) return existing;
      window = new ToolWindowImpl(this, id, factory, anchor);
      if (icon != null) window.setIcon(icon);
      myToolWindows.put(id, window);
    }
    if (factory != null) {
      try {
        factory.init(window);
        window.setAvailable(factory.shouldBeAvailable(myProject));
      }
      catch (RuntimeException e) {
        LOG.log(Level.WARNING, "Tool window " + id + " failed to initialise", e);
      }
    }
    fireStateChanged();
    return window;
  }

  public ToolWindow registerToolWindow(String id, ToolWindowFactory factory) {
    return registerToolWindow(id, factory, null, ToolWindowAnchor.RIGHT);
  }

  public void unregisterToolWindow(String id) {
    ToolWindowImpl window;
    synchronized (this) {
      window = myToolWindows.remove(id);
    }
    if (window != null) {
      window.disposeWindow();
      refreshTabs();
      fireStateChanged();
    }
  }

  // ---- queries ----

  public synchronized ToolWindow getToolWindow(String id) {
    return id == null ? null : myToolWindows.get(id);
  }

  public synchronized List<ToolWindow> getToolWindows() {
    return new ArrayList<>(myToolWindows.values());
  }

  public @org.jetbrains.annotations.Nullable String getActiveToolWindowId() {
    return myActiveId;
  }

  public void invokeLater(Runnable runnable) {
    SwingUtilities.invokeLater(runnable);
  }

  // ---- called by ToolWindowImpl ----

  public void toolWindowShown(ToolWindowImpl window, boolean activate) {
    if (activate) myActiveId = window.getId();
    refreshTabs();
    runOnEdt(() -> {
      JTabbedPane tabs = tabsFor(window);
      int index = tabs.indexOfTab(window.getId());
      if (index >= 0 && tabs.getSelectedIndex() != index) {
        myUpdatingTabs = true;
        try {
          tabs.setSelectedIndex(index);
        }
        finally {
          myUpdatingTabs = false;
        }
      }
    });
    publisher().toolWindowShown(window);
    fireStateChanged();
  }

  public void toolWindowHidden(ToolWindowImpl window) {
    if (window.getId().equals(myActiveId)) myActiveId = null;
    refreshTabs();
    fireStateChanged();
  }

  public void toolWindowChanged() {
    refreshTabs();
    fireStateChanged();
  }

  private void refreshTabs() {
    runOnEdt(() -> {
      myUpdatingTabs = true;
      try {
        List<ToolWindowImpl> shown = new ArrayList<>();
        synchronized (this) {
          for (ToolWindowImpl window : myToolWindows.values()) {
            if (window.isVisible() && window.isAvailable() && !window.isDisposed()) shown.add(window);
          }
        }
        myTabs.removeAll();
        for (JTabbedPane tabs : myAnchorTabs.values()) tabs.removeAll();
        for (ToolWindowImpl window : shown) {
          tabsFor(window).addTab(window.getId(), window.getIcon(), window.getComponent(), window.getTitle());
        }
        for (JTabbedPane tabs : new ArrayList<>(myAnchorTabs.values())) {
          String selectedId = null;
          for (ToolWindowImpl window : shown) {
            if (tabsFor(window) == tabs && (selectedId == null || window.getId().equals(myActiveId))) selectedId = window.getId();
          }
          int index = selectedId == null ? -1 : tabs.indexOfTab(selectedId);
          if (index >= 0) tabs.setSelectedIndex(index);
        }
        for (Map.Entry<ToolWindowAnchor, JPanel> entry : myAnchorPanels.entrySet()) {
          JPanel panel = entry.getValue();
          panel.setVisible(myAnchorTabs.get(entry.getKey()).getTabCount() > 0);
          panel.revalidate();
          panel.repaint();
          if (panel.getParent() != null) {
            panel.getParent().revalidate();
            panel.getParent().repaint();
          }
        }
        int active = myActiveId == null ? -1 : myTabs.indexOfTab(myActiveId);
        if (active >= 0) myTabs.setSelectedIndex(active);
        myPanel.setVisible(myTabs.getTabCount() > 0);
        myPanel.revalidate();
        myPanel.repaint();
      }
      finally {
        myUpdatingTabs = false;
      }
    });
  }

  private static void runOnEdt(Runnable runnable) {
    if (SwingUtilities.isEventDispatchThread()) runnable.run();
    else SwingUtilities.invokeLater(runnable);
  }

  private ToolWindowManagerListener publisher() {
    try {
      if (!myProject.isDisposed()) {
        return myProject.getMessageBus().syncPublisher(ToolWindowManagerListener.TOPIC);
      }
    }
    catch (RuntimeException e) {
      LOG.log(Level.FINE, "No message bus for tool window events", e);
    }
    return new ToolWindowManagerListener() { };
  }

  private void fireStateChanged() {
    try {
      publisher().stateChanged(this);
    }
    catch (RuntimeException e) {
      LOG.log(Level.WARNING, "Tool window listener failed", e);
    }
  }
}
