// Stand-in for the IntelliJ Platform: opens the settings dialog on a page; the host's start registers plugin.xml's configurables here, written from the plug-in's call sites.
package com.intellij.openapi.options;

import com.intellij.openapi.options.newEditor.SettingsDialog;
import com.intellij.openapi.project.Project;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Function;
import java.util.logging.Logger;

public class ShowSettingsUtil {
  private static final Logger LOG = Logger.getLogger(ShowSettingsUtil.class.getName());
  private static final ShowSettingsUtil ourInstance = new ShowSettingsUtil();

  /** A registered page: created per dialog from the project (which may be null) when the page is first shown; type is its class where known. */
  public static final class Page {
    public final String id;
    public final String displayName;
    public final String parentId;
    public final Class<?> type;
    public final Function<Project, ? extends Configurable> factory;

    Page(String id, String displayName, String parentId, Class<?> type, Function<Project, ? extends Configurable> factory) {
      this.id = id;
      this.displayName = displayName;
      this.parentId = parentId;
      this.type = type;
      this.factory = factory;
    }
  }

  private final List<Page> myPages = new CopyOnWriteArrayList<>();

  public static ShowSettingsUtil getInstance() {
    return ourInstance;
  }

  public void registerConfigurable(String id, String displayName, String parentId, Class<?> type,
                                   Function<Project, ? extends Configurable> factory) {
    myPages.removeIf(page -> page.id.equals(id));
    myPages.add(new Page(id, displayName, parentId, type, factory));
  }

  public List<Page> getPages() {
    return new ArrayList<>(myPages);
  }

  public void showSettingsDialog(Project project) {
    SettingsDialog.open(project, myPages, null, null);
  }

  /** Opens the dialog on the page whose id or display name is nameOrId (e.g. "Keymap"). */
  public void showSettingsDialog(Project project, String nameOrId) {
    SettingsDialog.open(project, myPages, nameOrId, null);
  }

  /** Opens the dialog on the page of that class, adding the page for this dialog when it is not registered. */
  public <T extends Configurable> void showSettingsDialog(Project project, Class<T> configurableClass) {
    SettingsDialog.open(project, myPages, null, configurableClass);
  }

  static void log(String message) {
    LOG.info(message);
  }
}
