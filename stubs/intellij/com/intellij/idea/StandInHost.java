// Stand-in for the IntelliJ Platform: the stand-in host's start — loads the plug-ins' META-INF/plugin.xml from the classpath, registers what they declare, opens a project folder in a window and runs the startup activities.
package com.intellij.idea;

import com.intellij.ide.DataManager;
import com.intellij.ide.plugins.DynamicPluginListener;
import com.intellij.openapi.actionSystem.ActionManager;
import com.intellij.openapi.actionSystem.CommonDataKeys;
import com.intellij.openapi.actionSystem.PlatformDataKeys;
import com.intellij.openapi.actionSystem.DataProvider;
import com.intellij.openapi.application.Application;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.extensions.ExtensionPointName;
import com.intellij.openapi.fileEditor.FileEditorManager;
import com.intellij.openapi.options.ShowSettingsUtil;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.project.ProjectManager;
import com.intellij.openapi.project.impl.ProjectManagerImpl;
import com.intellij.openapi.startup.StartupManager;
import com.intellij.openapi.util.Disposer;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.openapi.wm.StatusBar;
import com.intellij.openapi.wm.StatusBarWidget;
import com.intellij.openapi.wm.StatusBarWidgetFactory;
import com.intellij.openapi.wm.ToolWindowManager;
import com.intellij.openapi.wm.WindowManager;
import com.intellij.openapi.wm.impl.IdeFrameImpl;
import org.jetbrains.plugins.github.authentication.ui.GHAccountsConfigurable;

import javax.swing.SwingUtilities;
import java.awt.GraphicsEnvironment;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The start of the stand-in host. {@code java -cp <classes+deps> com.intellij.idea.Main <project folder>} opens the folder
 * in a window; tests call {@link #start(Path)} and {@link #stop()} (with {@code -Dstandin.headless=true} no window is shown,
 * everything else is registered and started).
 */
public final class StandInHost {
  private static final Logger LOG = Logger.getInstance(StandInHost.class);
  public static final String HEADLESS_PROPERTY = "standin.headless";
  private static final ExtensionPointName<StatusBarWidgetFactory> STATUS_BAR_WIDGET_FACTORIES =
    ExtensionPointName.create("com.intellij.statusBarWidgetFactory");

  private static final List<PluginXmlRegistrar> plugins = new ArrayList<>();
  private static final Map<Project, HostWindow> windows = new ConcurrentHashMap<>();
  private static volatile boolean registered;
  private static volatile Application subscribedApplication;
  private static volatile Project currentProject;

  private StandInHost() {
  }

  /** True when no window is to be shown: -Dstandin.headless=true or no display. */
  public static boolean isHeadless() {
    return Boolean.getBoolean(HEADLESS_PROPERTY) || GraphicsEnvironment.isHeadless();
  }

  /**
   * Registers the plug-ins' plugin.xml (once per process), opens the project folder (in a window unless headless) and
   * starts its startup activities. Returns the opened project.
   */
  public static synchronized Project start(Path projectFolder) {
    Path folder = projectFolder.toAbsolutePath().normalize();
    if (!Files.isDirectory(folder)) throw new IllegalArgumentException("Not a folder: " + folder);
    registerPlugins();
    Application app = ApplicationManager.getApplication();
    if (subscribedApplication != app) {
      subscribedApplication = app;
      for (PluginXmlRegistrar plugin : plugins) plugin.subscribeApplicationListeners();
    }
    ActionManager.getInstance().installShortcutDispatcher();
    LOG.info("Opening project " + folder + (isHeadless() ? " (headless)" : ""));
    Project project = ProjectManager.getInstance().loadAndOpenProject(folder.toString());
    currentProject = project;
    HostWindow window = windows.get(project);
    if (window != null && !isHeadless()) onEdtRun(window::show);
    return project;
  }

  /** The project opened last. */
  public static Project getProject() {
    return currentProject;
  }

  /** The main window of the project (null when there is no display). */
  public static IdeFrameImpl getFrame(Project project) {
    HostWindow window = windows.get(project);
    return window == null ? null : window.frame();
  }

  /** The plug-ins registered from plugin.xml. */
  public static List<PluginXmlRegistrar> getPlugins() {
    return Collections.unmodifiableList(plugins);
  }

  /**
   * Unloads the plug-in as the platform does when a plug-in is disabled at run time: beforePluginUnload is published, then
   * the plug-in's parts are disposed, then pluginUnloaded is published.
   */
  public static synchronized void unloadPlugin(PluginXmlRegistrar plugin) {
    DynamicPluginListener publisher = ApplicationManager.getApplication().getMessageBus().syncPublisher(DynamicPluginListener.TOPIC);
    publisher.beforePluginUnload(plugin.getDescriptor(), false);
    plugin.unload();
    publisher.pluginUnloaded(plugin.getDescriptor(), false);
    LOG.info("Unloaded plug-in " + plugin.getDescriptor().getName());
  }

  /** Waits until the project's startup activities have all run; false on timeout. */
  public static boolean awaitStartupActivities(Project project, Duration timeout) {
    long deadline = System.nanoTime() + timeout.toNanos();
    while (!StartupManager.getInstance(project).postStartupActivityPassed()) {
      if (System.nanoTime() > deadline) return false;
      try {
        Thread.sleep(20);
      }
      catch (InterruptedException e) {
        Thread.currentThread().interrupt();
        return false;
      }
    }
    return true;
  }

  /** Closes and disposes every open project, its window, and the application. */
  public static synchronized void stop() {
    for (Project project : ProjectManager.getInstance().getOpenProjects()) {
      try {
        ProjectManager.getInstance().closeAndDispose(project);
      }
      catch (Throwable t) {
        LOG.error("Cannot close " + project, t);
      }
    }
    Application app = ApplicationManager.getApplication();
    try {
      Disposer.dispose(app);
    }
    catch (Throwable t) {
      LOG.error("Cannot dispose the application", t);
    }
    ApplicationManager.setApplication(null);
    subscribedApplication = null;
    currentProject = null;
  }

  // ---------------------------------------------------------------- registration

  private static void registerPlugins() {
    if (registered) return;
    registered = true;
    PluginXmlRegistrar.createBaseGroups();
    ClassLoader loader = StandInHost.class.getClassLoader();
    try {
      Enumeration<URL> urls = loader.getResources("META-INF/plugin.xml");
      while (urls.hasMoreElements()) {
        URL url = urls.nextElement();
        try {
          PluginXmlRegistrar plugin = new PluginXmlRegistrar(url, loader);
          plugin.register();
          plugins.add(plugin);
        }
        catch (Throwable t) {
          LOG.error("Cannot register plug-in from " + url, t);
        }
      }
    }
    catch (Exception e) {
      LOG.error("Cannot look up META-INF/plugin.xml", e);
    }
    if (plugins.isEmpty()) LOG.warn("No META-INF/plugin.xml on the classpath: the host starts without a plug-in");

    // the bundled GitHub plug-in's page, where the user adds the GitHub accounts the IDE knows
    ShowSettingsUtil.getInstance().registerConfigurable("settings.github", "GitHub", null, GHAccountsConfigurable.class, project -> new GHAccountsConfigurable());
    DataManager.getInstance().addGlobalDataProvider(new HostDataProvider());
    ProjectManagerImpl.addProjectCreatedHook(StandInHost::projectCreated);
  }

  /** Before the project is opened: plug-in per-project registrations, tool windows, the window and its status bar widgets. */
  private static void projectCreated(Project project) {
    Disposer.register(project, () -> {
      HostWindow window = windows.remove(project);
      if (window != null) onEdtRun(window::dispose);
      WindowManager.getInstance().unregisterFrame(project);
    });
    for (PluginXmlRegistrar plugin : plugins) plugin.registerForProject(project);
    HostWindow window = GraphicsEnvironment.isHeadless() ? null : onEdtGet(() -> new HostWindow(project));
    if (window != null) windows.put(project, window);
    onEdtRun(() -> {
      for (PluginXmlRegistrar plugin : plugins) registerToolWindows(plugin, project);
      if (window != null) window.layoutToolWindows();
    });
    StatusBar statusBar = window != null ? window.frame().getStatusBar() : WindowManager.getInstance().getOrCreateStatusBar(project);
    addStatusBarWidgets(project, statusBar);
  }

  private static void registerToolWindows(PluginXmlRegistrar plugin, Project project) {
    ToolWindowManager manager = ToolWindowManager.getInstance(project);
    for (PluginXmlRegistrar.ToolWindowSpec spec : plugin.getToolWindows()) {
      try {
        Object factory = ((com.intellij.openapi.components.impl.ComponentManagerImpl)project).instantiate(plugin.loadClass(spec.factoryClass()));
        manager.registerToolWindow(spec.id(), (com.intellij.openapi.wm.ToolWindowFactory)factory, plugin.icon(spec.icon()),
                                   PluginXmlRegistrar.anchor(spec.anchor()));
      }
      catch (Throwable t) {
        LOG.error("Cannot register tool window " + spec.id() + " (" + spec.factoryClass() + ")", t);
      }
    }
  }

  private static void addStatusBarWidgets(Project project, StatusBar statusBar) {
    if (statusBar == null) return;
    STATUS_BAR_WIDGET_FACTORIES.forEachExtensionSafe(factory -> {
      if (!factory.isAvailable(project) || !factory.canBeEnabledOn(statusBar) || !factory.isEnabledByDefault()) return;
      StatusBarWidget widget = factory.createWidget(project);
      statusBar.addWidget(widget);
      Disposer.register(project, () -> {
        statusBar.removeWidget(widget.ID());
        factory.disposeWidget(widget);
      });
    });
  }

  // ---------------------------------------------------------------- data

  /** Application-wide data: the project, its selected editor and file. */
  private static final class HostDataProvider implements DataProvider {
    @Override
    public Object getData(String dataId) {
      Project project = currentProject;
      if (project == null || project.isDisposed()) return null;
      if (CommonDataKeys.PROJECT.is(dataId)) return project;
      if (CommonDataKeys.EDITOR.is(dataId)) {
        Editor editor = FileEditorManager.getInstance(project).getSelectedTextEditor();
        return editor;
      }
      if (PlatformDataKeys.LAST_ACTIVE_FILE_EDITOR.is(dataId)) return FileEditorManager.getInstance(project).getSelectedEditor();
      if (CommonDataKeys.VIRTUAL_FILE.is(dataId)) {
        VirtualFile[] files = FileEditorManager.getInstance(project).getSelectedFiles();
        return files.length == 0 ? null : files[0];
      }
      if (CommonDataKeys.VIRTUAL_FILE_ARRAY.is(dataId)) {
        VirtualFile[] files = FileEditorManager.getInstance(project).getSelectedFiles();
        return files.length == 0 ? null : files;
      }
      return null;
    }
  }

  // ---------------------------------------------------------------- EDT

  static void onEdtRun(Runnable runnable) {
    onEdtGet(() -> {
      runnable.run();
      return null;
    });
  }

  static <T> T onEdtGet(java.util.function.Supplier<T> supplier) {
    if (SwingUtilities.isEventDispatchThread()) return supplier.get();
    Object[] result = new Object[1];
    try {
      SwingUtilities.invokeAndWait(() -> result[0] = supplier.get());
    }
    catch (java.lang.reflect.InvocationTargetException e) {
      Throwable cause = e.getCause();
      if (cause instanceof RuntimeException re) throw re;
      if (cause instanceof Error err) throw err;
      throw new RuntimeException(cause);
    }
    catch (InterruptedException e) {
      Thread.currentThread().interrupt();
      throw new RuntimeException(e);
    }
    @SuppressWarnings("unchecked") T t = (T)result[0];
    return t;
  }
}
