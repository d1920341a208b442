// Stand-in for the IntelliJ Platform: the stand-in host's main window of a project — menu bar with the plug-in's groups, editor area, tool window panels by side with stripe buttons, status bar.
package com.intellij.idea;

import com.intellij.ide.DataManager;
import com.intellij.openapi.actionSystem.ActionGroup;
import com.intellij.openapi.actionSystem.ActionManager;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.DataContext;
import com.intellij.openapi.actionSystem.DefaultActionGroup;
import com.intellij.openapi.actionSystem.impl.ActionMenuBuilder;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.fileEditor.FileEditorManager;
import com.intellij.openapi.fileEditor.impl.FileEditorManagerImpl;
import com.intellij.openapi.options.ShowSettingsUtil;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.openapi.wm.ToolWindow;
import com.intellij.openapi.wm.ToolWindowAnchor;
import com.intellij.openapi.wm.ToolWindowManager;
import com.intellij.openapi.wm.ex.ToolWindowManagerListener;
import com.intellij.openapi.wm.impl.IdeFrameImpl;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JToggleButton;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;
import javax.swing.event.MenuEvent;
import javax.swing.event.MenuListener;
import java.awt.AWTEvent;
import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.KeyboardFocusManager;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.ComponentEvent;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.util.EnumMap;
import java.util.Map;
import java.util.WeakHashMap;

/** Built on the EDT by {@link StandInHost}; shown unless the host runs headless. */
final class HostWindow {
  private static final Logger LOG = Logger.getInstance(HostWindow.class);

  private final Project project;
  private final IdeFrameImpl frame;
  private final JPanel center = new JPanel(new BorderLayout());
  private final Map<ToolWindowAnchor, JPanel> stripes = new EnumMap<>(ToolWindowAnchor.class);

  HostWindow(Project project) {
    this.project = project;
    frame = new IdeFrameImpl(project, project.getName() + " \u2013 " + project.getBasePath());
    frame.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
    frame.addWindowListener(new WindowAdapter() {
      @Override
      public void windowClosing(WindowEvent e) {
        exit();
      }

      @Override
      public void windowActivated(WindowEvent e) {
        // As the platform does when its window is activated: what changed on disk outside the program is found.
        LocalFileSystem.getInstance().refresh(false);
      }
    });
    // Where no window manager gives the focus back, a dialog or popup closed or hidden while it had the focus leaves
    // no window focused, or the hidden one: its nearest showing owner takes the focus again.
    Map<Window, Long> shownAt = new WeakHashMap<>();
    Toolkit.getDefaultToolkit().addAWTEventListener(event -> {
      int id = event.getID();
      if (id == ComponentEvent.COMPONENT_SHOWN && event.getSource() instanceof Window) shownAt.put((Window)event.getSource(), System.nanoTime());
      boolean lost = id == WindowEvent.WINDOW_LOST_FOCUS && ((WindowEvent)event).getOppositeWindow() == null;
      if (!(event.getSource() instanceof Window) || !lost && id != WindowEvent.WINDOW_CLOSED
          && id != ComponentEvent.COMPONENT_HIDDEN) return;
      Window closed = (Window)event.getSource();
      SwingUtilities.invokeLater(() -> {
        Window focused = KeyboardFocusManager.getCurrentKeyboardFocusManager().getFocusedWindow();
        if (closed.isShowing() || focused != (lost ? null : closed)) return;
        Window owner = closed.getOwner();
        while (owner != null && !owner.isShowing()) owner = owner.getOwner();
        if (owner == null) return;
        // A window shown since the closed one, such as a popup opened at once (its show may not be dispatched yet), takes the focus itself.
        long since = shownAt.getOrDefault(closed, Long.MIN_VALUE);
        for (Window shown : Window.getWindows()) {
          if (shown.isShowing() && shown.isFocusableWindow() && !SwingUtilities.isDescendingFrom(owner, shown)
              && shownAt.getOrDefault(shown, Long.MAX_VALUE) > since) return;
        }
        Component last = owner.getMostRecentFocusOwner();
        (last != null ? last : owner).requestFocus();
      });
    }, AWTEvent.WINDOW_FOCUS_EVENT_MASK | AWTEvent.WINDOW_EVENT_MASK | AWTEvent.COMPONENT_EVENT_MASK);
    frame.setJMenuBar(createMenuBar());
    center.add(FileEditorManagerImpl.forProject(project).getComponent(), BorderLayout.CENTER);
    frame.getContentPane().add(center, BorderLayout.CENTER);
    frame.setSize(1280, 860);
    frame.setLocationByPlatform(true);
  }

  IdeFrameImpl frame() {
    return frame;
  }

  void show() {
    frame.setVisible(true);
    frame.toFront();
  }

  void dispose() {
    frame.dispose();
  }

  private void exit() {
    Thread stopper = new Thread(() -> {
      try {
        StandInHost.stop();
      }
      finally {
        System.exit(0);
      }
    }, "Stand-in host exit");
    stopper.start();
  }

  // ---------------------------------------------------------------- tool windows

  /** Places the tool window panels around the editor area, each side with a stripe of toggle buttons. */
  void layoutToolWindows() {
    ToolWindowManager manager = ToolWindowManager.getInstance(project);
    JComponent left = manager.getComponent(ToolWindowAnchor.LEFT);
    JComponent right = manager.getComponent(ToolWindowAnchor.RIGHT);
    JComponent bottom = manager.getComponent(ToolWindowAnchor.BOTTOM);
    JComponent top = manager.getComponent(ToolWindowAnchor.TOP);
    left.setPreferredSize(new Dimension(320, 400));
    right.setPreferredSize(new Dimension(460, 400));
    bottom.setPreferredSize(new Dimension(400, 260));
    top.setPreferredSize(new Dimension(400, 200));
    center.add(left, BorderLayout.WEST);
    center.add(right, BorderLayout.EAST);
    center.add(bottom, BorderLayout.SOUTH);
    center.add(top, BorderLayout.NORTH);

    JPanel body = new JPanel(new BorderLayout());
    body.add(center, BorderLayout.CENTER);
    for (ToolWindowAnchor anchor : ToolWindowAnchor.values()) {
      boolean vertical = anchor == ToolWindowAnchor.LEFT || anchor == ToolWindowAnchor.RIGHT;
      JPanel stripe = new JPanel();
      if (vertical) stripe.setLayout(new BoxLayout(stripe, BoxLayout.Y_AXIS));
      else stripe.setLayout(new FlowLayout(FlowLayout.LEFT, 4, 1));
      stripe.setBorder(BorderFactory.createEmptyBorder(2, 2, 2, 2));
      stripes.put(anchor, stripe);
    }
    body.add(stripes.get(ToolWindowAnchor.LEFT), BorderLayout.WEST);
    body.add(stripes.get(ToolWindowAnchor.RIGHT), BorderLayout.EAST);
    body.add(stripes.get(ToolWindowAnchor.TOP), BorderLayout.NORTH);
    body.add(stripes.get(ToolWindowAnchor.BOTTOM), BorderLayout.SOUTH);
    frame.getContentPane().remove(center);
    frame.getContentPane().add(body, BorderLayout.CENTER);
    refreshStripes();
    project.getMessageBus().connect(project).subscribe(ToolWindowManagerListener.TOPIC, new ToolWindowManagerListener() {
      @Override
      public void stateChanged(ToolWindowManager toolWindowManager) {
        SwingUtilities.invokeLater(HostWindow.this::refreshStripes);
      }
    });
  }

  private void refreshStripes() {
    if (project.isDisposed()) return;
    for (JPanel stripe : stripes.values()) stripe.removeAll();
    for (ToolWindow window : ToolWindowManager.getInstance(project).getToolWindows()) {
      if (!window.isAvailable()) continue;
      ToolWindowAnchor anchor = window.getAnchor() == null ? ToolWindowAnchor.RIGHT : window.getAnchor();
      JPanel stripe = stripes.get(anchor);
      JToggleButton button = new JToggleButton(window.getStripeTitle() != null ? window.getStripeTitle() : window.getId(), window.getIcon());
      button.setName("stripe:" + window.getId());
      button.setSelected(window.isVisible());
      button.setFocusable(false);
      button.setAlignmentX(Component.CENTER_ALIGNMENT);
      button.addActionListener(e -> {
        if (window.isVisible()) window.hide(null);
        else window.activate(null);
      });
      stripe.add(button);
      if (anchor == ToolWindowAnchor.LEFT || anchor == ToolWindowAnchor.RIGHT) stripe.add(Box.createVerticalStrut(2));
    }
    for (JPanel stripe : stripes.values()) {
      stripe.setVisible(stripe.getComponentCount() > 0);
      stripe.revalidate();
      stripe.repaint();
    }
  }

  // ---------------------------------------------------------------- menus

  private JMenuBar createMenuBar() {
    JMenuBar bar = new JMenuBar();
    JMenu file = new JMenu("File");
    file.setMnemonic(KeyEvent.VK_F);
    JMenuItem open = new JMenuItem("Open File\u2026");
    open.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_O, Toolkit.getDefaultToolkit().getMenuShortcutKeyMaskEx() | KeyEvent.SHIFT_DOWN_MASK));
    open.addActionListener(e -> openFile());
    JMenuItem settings = new JMenuItem("Settings\u2026");
    settings.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_S, Toolkit.getDefaultToolkit().getMenuShortcutKeyMaskEx() | KeyEvent.ALT_DOWN_MASK));
    settings.addActionListener(e -> ShowSettingsUtil.getInstance().showSettingsDialog(project));
    JMenuItem exit = new JMenuItem("Exit");
    exit.addActionListener(e -> exit());
    bar.add(file);
    addGroupMenu(bar, "Edit", "EditMenu", false);
    addGroupMenu(bar, "View", "ViewMenu", false);
    addGroupMenu(bar, "Code", "CodeMenu", false);
    addGroupMenu(bar, "Tools", "ToolsMenu", true);
    addGroupMenu(bar, "VCS", "VcsGroups", false);
    // top-level groups the plug-ins add to the main menu come before Window and Help
    AnAction mainMenu = ActionManager.getInstance().getAction("MainMenu");
    if (mainMenu instanceof DefaultActionGroup group) {
      for (AnAction child : group.getChildActionsOrStubs()) {
        if (child instanceof ActionGroup childGroup) {
          String text = childGroup.getTemplatePresentation().getText();
          JMenu menu = new JMenu(text == null ? String.valueOf(ActionManager.getInstance().getId(child)) : text.replace("_", ""));
          menu.addMenuListener(new MenuAdapter(() -> ActionMenuBuilder.fill(menu, childGroup, dataContext(), "MainMenu")));
          bar.add(menu);
        }
      }
    }
    JMenu window = new JMenu("Window");
    window.addMenuListener(new MenuAdapter(() -> fillWindowMenu(window)));
    bar.add(window);
    addGroupMenu(bar, "Help", "HelpMenu", false);
    file.addMenuListener(new MenuAdapter(() -> {
      file.add(open);
      file.add(settings);
      AnAction fileGroup = ActionManager.getInstance().getAction("FileMenu");
      if (fileGroup instanceof ActionGroup group) {
        file.addSeparator();
        ActionMenuBuilder.fill(file, group, dataContext(), "MainMenu");
      }
      for (PluginXmlRegistrar plugin : StandInHost.getPlugins()) {
        JMenuItem unload = new JMenuItem("Disable Plug-in " + plugin.getDescriptor().getName());
        unload.addActionListener(e -> StandInHost.unloadPlugin(plugin));
        file.add(unload);
      }
      file.addSeparator();
      file.add(exit);
    }));
    return bar;
  }

  private void addGroupMenu(JMenuBar bar, String title, String groupId, boolean always) {
    AnAction action = ActionManager.getInstance().getAction(groupId);
    if (!(action instanceof ActionGroup group)) return;
    if (!always && group instanceof DefaultActionGroup dg && dg.getChildrenCount() == 0) return;
    JMenu menu = new JMenu(title);
    menu.setName(groupId);
    menu.addMenuListener(new MenuAdapter(() -> {
      ActionMenuBuilder.fill(menu, group, dataContext(), "MainMenu");
      if (menu.getMenuComponentCount() == 0) {
        JMenuItem empty = new JMenuItem("(empty)");
        empty.setEnabled(false);
        menu.add(empty);
      }
    }));
    bar.add(menu);
  }

  private void fillWindowMenu(JMenu menu) {
    for (ToolWindow window : ToolWindowManager.getInstance(project).getToolWindows()) {
      if (!window.isAvailable()) continue;
      JMenuItem item = new JMenuItem((window.isVisible() ? "Hide " : "Show ") + window.getId());
      item.addActionListener(e -> {
        if (window.isVisible()) window.hide(null);
        else window.activate(null);
      });
      menu.add(item);
    }
    AnAction group = ActionManager.getInstance().getAction("WindowMenu");
    if (group instanceof ActionGroup actionGroup) {
      menu.addSeparator();
      ActionMenuBuilder.fill(menu, actionGroup, dataContext(), "MainMenu");
    }
  }

  /** The data context of the focused component in this frame (else the frame itself). */
  private DataContext dataContext() {
    Component focus = KeyboardFocusManager.getCurrentKeyboardFocusManager().getFocusOwner();
    if (focus == null || SwingUtilities.getWindowAncestor(focus) != frame) focus = frame.getRootPane();
    return DataManager.getInstance().getDataContext(focus);
  }

  private void openFile() {
    JFileChooser chooser = new JFileChooser(project.getBasePath());
    chooser.setDialogTitle("Open File");
    if (chooser.showOpenDialog(frame) != JFileChooser.APPROVE_OPTION) return;
    File selected = chooser.getSelectedFile();
    VirtualFile file = LocalFileSystem.getInstance().refreshAndFindFileByIoFile(selected);
    if (file == null) {
      LOG.warn("Cannot open " + selected);
      return;
    }
    FileEditorManager.getInstance(project).openFile(file, true);
  }

  /** Rebuilds a menu each time it opens. */
  private static final class MenuAdapter implements MenuListener {
    private final Runnable fill;

    MenuAdapter(Runnable fill) {
      this.fill = fill;
    }

    @Override
    public void menuSelected(MenuEvent e) {
      ((JMenu)e.getSource()).removeAll();
      try {
        fill.run();
      }
      catch (RuntimeException ex) {
        LOG.warn("Cannot fill menu", ex);
      }
    }

    @Override
    public void menuDeselected(MenuEvent e) {
    }

    @Override
    public void menuCanceled(MenuEvent e) {
    }
  }
}
