// Stand-in for the IntelliJ Platform: the settings dialog (page list on the left, the selected page on the right; OK applies modified pages), written from the plug-in's call sites.
package com.intellij.openapi.options.newEditor;

import com.intellij.ide.DataManager;
import com.intellij.openapi.options.Configurable;
import com.intellij.openapi.options.ConfigurationException;
import com.intellij.openapi.options.ShowSettingsUtil;
import com.intellij.openapi.options.ex.Settings;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.DialogWrapper;
import com.intellij.openapi.ui.Messages;

import javax.swing.BorderFactory;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.ListSelectionModel;
import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Pages appear as one flat list with no search field, and the parent ids of registered pages are
 * never used, unlike IntelliJ's settings dialog, which nests pages in a searchable tree.
 */
public class SettingsDialog extends DialogWrapper {
  private static final Logger LOG = Logger.getLogger(SettingsDialog.class.getName());
  private static volatile SettingsDialog ourCurrent;

  private static final class Entry {
    final String id;
    final String name;
    final Class<?> type;
    final Supplier<Configurable> factory;
    Configurable configurable;
    JComponent component;

    Entry(String id, String name, Class<?> type, Supplier<Configurable> factory) {
      this.id = id;
      this.name = name;
      this.type = type;
      this.factory = factory;
    }

    /** The page's configurable, created on first use (when the page is first shown or looked up). */
    Configurable configurable() {
      if (configurable == null) configurable = factory.get();
      return configurable;
    }

    /** Whether the page is of that class, told without creating it where its class is known. */
    boolean is(Class<?> cls) {
      return configurable == null && type != null ? cls.isAssignableFrom(type) : cls.isInstance(configurable());
    }

    @Override
    public String toString() {
      return name;
    }
  }

  private final Project myProject;
  private final List<Entry> myEntries = new ArrayList<>();
  private final JList<Entry> myList = new JList<>();
  private final CardLayout myCards = new CardLayout();
  private final JPanel myCardPanel = new JPanel(myCards);
  private Entry mySelected;
  private final Settings mySettings = new Settings() {
    @Override
    public <T extends Configurable> T find(Class<T> type) {
      for (Entry entry : myEntries) {
        if (entry.is(type)) return type.cast(entry.configurable());
      }
      return null;
    }

    @Override
    public Configurable find(String idOrName) {
      Entry entry = findEntry(idOrName);
      return entry == null ? null : entry.configurable();
    }

    @Override
    public void select(Configurable configurable) {
      for (Entry entry : myEntries) {
        if (entry.configurable == configurable) {
          myList.setSelectedValue(entry, true);
          return;
        }
      }
    }
  };

  private SettingsDialog(Project project, List<Entry> entries, Entry initial) {
    super(project, true);
    myProject = project;
    myEntries.addAll(entries);
    setTitle("Settings");
    init();
    if (initial == null && !myEntries.isEmpty()) initial = myEntries.get(0);
    if (initial != null) myList.setSelectedValue(initial, true);
  }

  /** The settings dialog that is currently open, if any. */
  public static SettingsDialog findInstanceFromFocus() {
    // Returns the dialog most recently opened through open, until that dialog is disposed,
    // whatever has focus; IntelliJ instead finds the dialog from the focused component.
    return ourCurrent;
  }

  public Settings getSettings() {
    return mySettings;
  }

  /** The page shown on the right, if any. */
  public Configurable getSelectedConfigurable() {
    return mySelected == null ? null : mySelected.configurable;
  }

  public static void open(Project project, List<ShowSettingsUtil.Page> pages, String nameOrId,
                          Class<? extends Configurable> configurableClass) {
    List<Entry> entries = new ArrayList<>();
    for (ShowSettingsUtil.Page page : pages) {
      entries.add(new Entry(page.id, page.displayName, page.type, () -> page.factory.apply(project)));
    }
    Entry initial = null;
    if (configurableClass != null) {
      for (Entry entry : entries) {
        if (entry.is(configurableClass)) initial = entry;
      }
      if (initial == null) {
        Configurable created = instantiate(configurableClass, project);
        if (created != null) {
          initial = new Entry(configurableClass.getName(), String.valueOf(created.getDisplayName()), configurableClass, () -> created);
          entries.add(initial);
        }
      }
    }
    if (nameOrId != null) {
      for (Entry entry : entries) {
        if (entry.id.equals(nameOrId) || nameOrId.equals(entry.name)) initial = entry;
      }
      if (initial == null) LOG.info("No settings page '" + nameOrId + "' is registered; opening the first page");
    }
    SettingsDialog dialog = new SettingsDialog(project, entries, initial);
    ourCurrent = dialog;
    dialog.show();
  }

  private static Configurable instantiate(Class<? extends Configurable> type, Project project) {
    try {
      if (project != null) {
        try {
          return type.getDeclaredConstructor(Project.class).newInstance(project);
        }
        catch (NoSuchMethodException ignored) {
        }
      }
      var constructor = type.getDeclaredConstructor();
      constructor.setAccessible(true);
      return constructor.newInstance();
    }
    catch (ReflectiveOperationException | RuntimeException e) {
      LOG.log(Level.WARNING, "Cannot create settings page " + type.getName(), e);
      return null;
    }
  }

  private Entry findEntry(String idOrName) {
    for (Entry entry : myEntries) {
      if (entry.id.equals(idOrName) || idOrName.equals(entry.name)) return entry;
    }
    return null;
  }

  @Override
  protected JComponent createCenterPanel() {
    myList.setListData(myEntries.toArray(new Entry[0]));
    myList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
    myList.setCellRenderer(new DefaultListCellRenderer() {
      @Override
      public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean selected, boolean focused) {
        JLabel label = (JLabel)super.getListCellRendererComponent(list, value, index, selected, focused);
        label.setBorder(BorderFactory.createEmptyBorder(3, 8, 3, 8));
        return label;
      }
    });
    myList.addListSelectionListener(e -> {
      if (!e.getValueIsAdjusting()) showEntry(myList.getSelectedValue());
    });
    JScrollPane listScroll = new JScrollPane(myList);
    listScroll.setPreferredSize(new Dimension(220, 500));
    JSplitPane split = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, listScroll, myCardPanel);
    split.setPreferredSize(new Dimension(980, 640));
    JPanel root = new JPanel(new BorderLayout());
    root.add(split, BorderLayout.CENTER);
    DataManager.registerDataProvider(root, dataId -> Settings.KEY.is(dataId) ? mySettings : null);
    return root;
  }

  private void showEntry(Entry entry) {
    if (entry == null) return;
    mySelected = entry;
    if (entry.component == null) {
      JComponent component;
      try {
        component = entry.configurable().createComponent();
        entry.configurable.reset();
      }
      catch (RuntimeException e) {
        LOG.log(Level.WARNING, "Settings page " + entry.id + " failed to build", e);
        component = new JLabel("This page could not be shown: " + e);
      }
      entry.component = component != null ? component : new JPanel();
      JPanel holder = new JPanel(new BorderLayout());
      holder.setBorder(BorderFactory.createEmptyBorder(8, 12, 8, 8));
      JLabel title = new JLabel(entry.name);
      title.setBorder(BorderFactory.createEmptyBorder(0, 0, 8, 0));
      holder.add(title, BorderLayout.NORTH);
      holder.add(new JScrollPane(entry.component), BorderLayout.CENTER);
      myCardPanel.add(holder, entry.id);
    }
    myCards.show(myCardPanel, entry.id);
  }

  /** Applies every page that was opened and reports modification; stays open when a page throws ConfigurationException. */
  public boolean applyModified() {
    for (Entry entry : myEntries) {
      if (entry.component == null || entry.configurable == null) continue;
      try {
        if (entry.configurable.isModified()) entry.configurable.apply();
      }
      catch (ConfigurationException e) {
        myList.setSelectedValue(entry, true);
        Messages.showErrorDialog(getContentPanel(), e.getMessage(), e.getTitle() != null ? e.getTitle() : "Cannot Save Settings");
        return false;
      }
    }
    return true;
  }

  @Override
  protected void doOKAction() {
    if (!applyModified()) return;
    super.doOKAction();
  }

  @Override
  public void dispose() {
    if (isDisposed()) return;
    if (ourCurrent == this) ourCurrent = null;
    for (Entry entry : myEntries) {
      if (entry.component != null) {
        try {
          entry.configurable.disposeUIResources();
        }
        catch (RuntimeException ignored) {
        }
      }
    }
    super.dispose();
  }

}
