// Stand-in for the IntelliJ Platform: reads a plug-in's META-INF/plugin.xml and registers what it declares (services, extensions, listeners, actions, tool windows, settings pages, notification groups) through the stand-in host's hooks.
package com.intellij.idea;

import com.intellij.ide.plugins.IdeaPluginDescriptorImpl;
import com.intellij.ide.plugins.PluginManagerCore;
import com.intellij.notification.NotificationGroupManager;
import com.intellij.openapi.Disposable;
import com.intellij.openapi.actionSystem.ActionGroup;
import com.intellij.openapi.actionSystem.ActionManager;
import com.intellij.openapi.actionSystem.ActionPromoter;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.Anchor;
import com.intellij.openapi.actionSystem.Constraints;
import com.intellij.openapi.actionSystem.DefaultActionGroup;
import com.intellij.openapi.actionSystem.KeyboardShortcut;
import com.intellij.openapi.actionSystem.Presentation;
import com.intellij.openapi.actionSystem.Separator;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.components.ServiceRegistry;
import com.intellij.openapi.components.impl.ComponentManagerImpl;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.editor.actionSystem.EditorActionHandler;
import com.intellij.openapi.editor.actionSystem.EditorActionManager;
import com.intellij.openapi.extensions.ExtensionPointName;
import com.intellij.openapi.keymap.Keymap;
import com.intellij.openapi.keymap.KeymapManager;
import com.intellij.openapi.options.Configurable;
import com.intellij.openapi.options.ShowSettingsUtil;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.project.ProjectManager;
import com.intellij.openapi.util.Disposer;
import com.intellij.openapi.util.IconLoader;
import com.intellij.openapi.wm.ToolWindowAnchor;
import com.intellij.openapi.wm.ToolWindowManager;
import com.intellij.util.messages.impl.MessageBusImpl;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import javax.swing.Icon;
import javax.swing.KeyStroke;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.URL;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.function.Supplier;

/**
 * One plug-in's plugin.xml, read and registered. Application-wide things (services, extensions, actions, settings
 * pages, notification groups) are registered by {@link #register()}; per-project things (tool windows, project
 * listeners, preloaded project services) by {@link #registerForProject(Project)}; application listeners by
 * {@link #subscribeApplicationListeners()} (again for each new Application).
 */
public final class PluginXmlRegistrar {
  private static final Logger LOG = Logger.getInstance(PluginXmlRegistrar.class);

  /** Groups the plug-in's code and plugin.xml refer to by id; they exist before plugin.xml is read. */
  public static final List<String> BASE_GROUPS = List.of(
    "MainMenu", "FileMenu", "EditMenu", "ViewMenu", "CodeMenu", "ToolsMenu", "VcsGroups", "WindowMenu", "HelpMenu",
    "EditorPopupMenu", "ProjectViewPopupMenu", "EditorTabPopupMenu", "MainToolBar", "NavBarToolBar",
    "EditorContextBarMenu", "ChangesViewPopupMenu", "Vcs.MessageActionGroup", "GenerateGroup", "ConsoleEditorPopupMenu");

  /** A tool window declared in plugin.xml (registered in each project). */
  public record ToolWindowSpec(String id, String factoryClass, String anchor, String icon, boolean secondary) {
  }

  /** A listener declared in plugin.xml. */
  public record ListenerSpec(String listenerClass, String topicClass) {
  }

  private final URL source;
  private final ClassLoader loader;
  private final DocumentBuilder builder;
  private IdeaPluginDescriptorImpl descriptor;
  private String bundleName;
  private ResourceBundle bundle;
  private final List<ToolWindowSpec> toolWindows = new ArrayList<>();
  private final List<ListenerSpec> applicationListeners = new ArrayList<>();
  private final List<ListenerSpec> projectListeners = new ArrayList<>();
  private final List<String> preloadProjectServices = new ArrayList<>();
  private final List<String> extensionPoints = new ArrayList<>();
  private final List<String[]> deferredGroupAdds = new ArrayList<>();
  private final Set<String> loadedConfigFiles = new java.util.HashSet<>();
  /** Parents of the plug-in's listener subscriptions, disposed when it unloads. */
  private final List<Disposable> unloadParts = new java.util.concurrent.CopyOnWriteArrayList<>();
  private int actionCount;
  private final List<String> actionIds = new ArrayList<>();
  private int extensionCount;

  public PluginXmlRegistrar(URL source, ClassLoader loader) throws Exception {
    this.source = source;
    this.loader = loader;
    DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
    factory.setNamespaceAware(false);
    factory.setXIncludeAware(false);
    factory.setExpandEntityReferences(false);
    this.builder = factory.newDocumentBuilder();
  }

  public IdeaPluginDescriptorImpl getDescriptor() {
    return descriptor;
  }

  public List<ToolWindowSpec> getToolWindows() {
    return Collections.unmodifiableList(toolWindows);
  }

  /** Creates the base groups (once per process) so that add-to-group finds them. */
  public static void createBaseGroups() {
    ActionManager am = ActionManager.getInstance();
    for (String id : BASE_GROUPS) {
      if (am.getAction(id) == null) {
        DefaultActionGroup group = new DefaultActionGroup();
        group.getTemplatePresentation().setText(id);
        am.registerAction(id, group);
      }
    }
    // The host's own VCS menu entry: the commit dialog, whose message toolbar shows Vcs.MessageActionGroup.
    if (am.getAction(com.intellij.openapi.vcs.changes.ui.CommitDialog.ACTION_ID) == null) {
      AnAction commit = new com.intellij.openapi.vcs.changes.ui.CommitDialog.ShowAction();
      am.registerAction(com.intellij.openapi.vcs.changes.ui.CommitDialog.ACTION_ID, commit);
      ((DefaultActionGroup)am.getAction("VcsGroups")).add(commit);
    }
  }

  // ---------------------------------------------------------------- reading

  /** Reads the plugin.xml and registers its application-wide declarations. */
  public void register() throws Exception {
    Element root = parse(source);
    String id = text(child(root, "id"));
    String name = text(child(root, "name"));
    if (id == null) id = name != null ? name : "unknown.plugin";
    if (name == null) name = id;
    Element vendor = child(root, "vendor");
    descriptor = new IdeaPluginDescriptorImpl(id, name, orDefault(text(child(root, "version")), "1.0-SNAPSHOT"),
                                              vendor == null ? "" : orDefault(text(vendor), ""),
                                              orDefault(text(child(root, "description")), ""), loader, pluginPath(), false);
    Element ideaVersion = child(root, "idea-version");
    if (ideaVersion != null) {
      descriptor.setSinceBuild(attr(ideaVersion, "since-build"));
      descriptor.setUntilBuild(attr(ideaVersion, "until-build"));
    }
    descriptor.setChangeNotes(text(child(root, "change-notes")));
    PluginManagerCore.registerPlugin(descriptor);
    bundleName = text(child(root, "resource-bundle"));
    if (bundleName != null) {
      try {
        bundle = ResourceBundle.getBundle(bundleName, Locale.getDefault(), loader);
      }
      catch (MissingResourceException e) {
        LOG.warn("Resource bundle " + bundleName + " of plugin.xml not found");
      }
    }
    createBaseGroups();
    registerContent(root);
    flushDeferredGroupAdds();
    LOG.info("Registered plug-in " + id + " from " + source + ": " + extensionCount + " extensions, " + actionCount + " actions/groups, "
             + toolWindows.size() + " tool windows, " + applicationListeners.size() + "+" + projectListeners.size() + " listeners");
  }

  private Element parse(URL url) throws Exception {
    try (InputStream in = url.openStream()) {
      Element root = builder.parse(in, url.toExternalForm()).getDocumentElement();
      expandIncludes(root, url);
      return root;
    }
  }

  /** Replaces {@code <xi:include href="..."/>} by the children of the included file's root. */
  private void expandIncludes(Element element, URL base) throws Exception {
    for (Element e : children(element)) {
      if (e.getTagName().equals("xi:include") || e.getTagName().equals("include")) {
        String href = attr(e, "href");
        URL included = href == null ? null : resolve(base, href);
        if (included == null) {
          if (href != null) LOG.warn("plugin.xml include not found: " + href);
          element.removeChild(e);
          continue;
        }
        Element includedRoot = parse(included);
        for (Node n = includedRoot.getFirstChild(); n != null; n = n.getNextSibling()) {
          element.insertBefore(element.getOwnerDocument().importNode(n, true), e);
        }
        element.removeChild(e);
      }
      else {
        expandIncludes(e, base);
      }
    }
  }

  private URL resolve(URL base, String href) {
    if (href.startsWith("/")) return loader.getResource(href.substring(1));
    URL inMetaInf = loader.getResource("META-INF/" + href);
    if (inMetaInf != null) return inMetaInf;
    try {
      return new URL(base, href);
    }
    catch (Exception e) {
      return null;
    }
  }

  private Path pluginPath() {
    String explicit = System.getProperty("standin.plugin.path");
    if (explicit != null && !explicit.isEmpty()) return Path.of(explicit).toAbsolutePath();
    try {
      String url = source.toExternalForm();
      if (url.startsWith("jar:file:")) {
        return Path.of(new java.net.URI(url.substring(4, url.indexOf("!/"))));
      }
      if (url.startsWith("file:")) {
        return Path.of(source.toURI()).getParent().getParent();
      }
    }
    catch (Exception e) {
      LOG.debug("No plug-in path for " + source, e);
    }
    return null;
  }

  private void registerContent(Element root) throws Exception {
    for (Element e : children(root)) {
      try {
        switch (e.getTagName()) {
          case "depends" -> registerDependency(e);
          case "extensionPoints" -> {
            for (Element ep : children(e)) {
              String qualified = attr(ep, "qualifiedName");
              if (qualified == null) qualified = descriptor.getPluginId().getIdString() + "." + attr(ep, "name");
              extensionPoints.add(qualified);
            }
          }
          case "extensions" -> registerExtensions(e);
          case "applicationListeners" -> {
            for (Element l : children(e, "listener")) applicationListeners.add(new ListenerSpec(attr(l, "class"), attr(l, "topic")));
          }
          case "projectListeners" -> {
            for (Element l : children(e, "listener")) projectListeners.add(new ListenerSpec(attr(l, "class"), attr(l, "topic")));
          }
          case "actions" -> {
            for (Element a : children(e)) registerActionElement(a, null);
          }
          default -> {
          }
        }
      }
      catch (Throwable t) {
        LOG.error("Cannot register <" + e.getTagName() + "> of plugin.xml", t);
      }
    }
  }

  /** {@code <depends optional="true" config-file="x.xml">id</depends>}: reads the config file when the dependency is there. */
  private void registerDependency(Element e) throws Exception {
    String configFile = attr(e, "config-file");
    if (configFile == null || !loadedConfigFiles.add(configFile)) return;
    String dependency = text(e);
    if (dependency != null && !PluginManagerCore.isPluginInstalled(com.intellij.openapi.extensions.PluginId.getId(dependency))) {
      LOG.info("Skipping " + configFile + ": plug-in " + dependency + " is not there");
      return;
    }
    URL url = resolve(source, configFile);
    if (url == null) {
      LOG.warn("Optional descriptor " + configFile + " not found");
      return;
    }
    registerContent(parse(url));
  }

  // ---------------------------------------------------------------- extensions

  private void registerExtensions(Element extensions) {
    String ns = attr(extensions, "defaultExtensionNs");
    if (ns == null) ns = attr(extensions, "xmlns");
    if (ns == null) ns = "com.intellij";
    for (Element e : children(extensions)) {
      if (!osMatches(attr(e, "os"))) continue;
      String epName = ns + "." + e.getTagName();
      try {
        registerExtension(ns, epName, e);
        extensionCount++;
      }
      catch (Throwable t) {
        LOG.error("Cannot register extension " + epName + " (" + describe(e) + ")", t);
      }
    }
  }

  private void registerExtension(String ns, String epName, Element e) throws Exception {
    if (!"com.intellij".equals(ns)) {
      registerGeneric(epName, e);
      return;
    }
    switch (e.getTagName()) {
      case "applicationService", "projectService", "moduleService" -> {
        String level = e.getTagName().replace("Service", "");
        String impl = attr(e, "serviceImplementation");
        String iface = attr(e, "serviceInterface");
        if (impl == null) impl = iface;
        if (iface == null) iface = impl;
        ServiceRegistry.register(level, iface, impl);
        if ("true".equals(attr(e, "preload")) || "await".equals(attr(e, "preload"))) {
          if (level.equals("application")) preloadApplicationService(iface);
          else if (level.equals("project")) preloadProjectServices.add(iface);
        }
      }
      case "toolWindow" -> toolWindows.add(new ToolWindowSpec(attr(e, "id"), attr(e, "factoryClass"), attr(e, "anchor"), attr(e, "icon"),
                                                              "true".equals(attr(e, "secondary"))));
      case "applicationConfigurable", "projectConfigurable" -> registerConfigurable(e, null, e.getTagName().startsWith("project"));
      case "notificationGroup" -> {
        // The display type is reduced here to sticky or not, so types such as NONE and TOOL_WINDOW
        // are registered as not sticky. The IntelliJ Platform keeps each display type of a
        // notification group.
        String type = orDefault(attr(e, "displayType"), "BALLOON");
        NotificationGroupManager.getInstance().registerNotificationGroup(attr(e, "id"), "STICKY_BALLOON".equals(type));
      }
      case "actionPromoter" -> {
        Object promoter = ((ComponentManagerImpl)ApplicationManager.getApplication()).instantiate(loadClass(attr(e, "implementation")));
        ActionManager.getInstance().registerPromoter((ActionPromoter)promoter);
        ExtensionPointName.registerExtension(epName, promoter, descriptor);
      }
      case "editorActionHandler" -> registerEditorActionHandler(attr(e, "action"), attr(e, "implementationClass"));
      default -> registerGeneric(epName, e);
    }
  }

  /** Any other extension: its class (implementation, implementationClass, instance, className, ...) or, failing that, its attributes. */
  private void registerGeneric(String epName, Element e) {
    // In this stub an extension is registered only as its class name or as a map of its attributes
    // and child texts. The IntelliJ Platform creates an object for each extension, from the
    // extension point's bean class or from the named implementation class.
    String cls = implementationClassOf(e);
    if (cls != null) {
      ExtensionPointName.registerExtension(epName, cls, descriptor);
    }
    else {
      Map<String, String> bean = new LinkedHashMap<>();
      for (int i = 0; i < e.getAttributes().getLength(); i++) {
        Node a = e.getAttributes().item(i);
        bean.put(a.getNodeName(), a.getNodeValue());
      }
      for (Element c : children(e)) bean.put(c.getTagName(), text(c));
      ExtensionPointName.registerExtension(epName, Collections.unmodifiableMap(bean), descriptor);
    }
  }

  private static String implementationClassOf(Element e) {
    for (String name : new String[]{"implementation", "implementationClass", "instance", "className", "class", "serviceImplementation",
      "factoryClass", "provider"}) {
      String value = attr(e, name);
      if (value != null) return value;
    }
    for (Element c : children(e)) {
      if (c.getTagName().equals("className") || c.getTagName().equals("implementationClass")) return text(c);
    }
    return null;
  }

  private void preloadApplicationService(String iface) {
    try {
      ApplicationManager.getApplication().getService(loadClass(iface));
    }
    catch (Throwable t) {
      LOG.error("Cannot preload application service " + iface, t);
    }
  }

  /** Editor action handlers are created with the handler they replace when their constructor takes one. */
  private void registerEditorActionHandler(String actionId, String className) throws Exception {
    Class<?> cls = loadClass(className);
    EditorActionManager manager = EditorActionManager.getInstance();
    EditorActionHandler original = manager.getActionHandler(actionId);
    Object handler = null;
    for (Constructor<?> c : cls.getDeclaredConstructors()) {
      Class<?>[] types = c.getParameterTypes();
      if (types.length == 1 && types[0].isAssignableFrom(EditorActionHandler.class)) {
        c.setAccessible(true);
        handler = newInstance(c, original);
        break;
      }
    }
    if (handler == null) handler = ((ComponentManagerImpl)ApplicationManager.getApplication()).instantiate(cls);
    manager.setActionHandler(actionId, (EditorActionHandler)handler);
  }

  private void registerConfigurable(Element e, String outerParentId, boolean projectLevel) throws Exception {
    String instance = attr(e, "instance");
    String provider = attr(e, "provider");
    String id = attr(e, "id");
    if (id == null) id = instance != null ? instance : provider;
    String parentId = attr(e, "parentId");
    if (parentId == null) parentId = attr(e, "groupId");
    if (parentId == null) parentId = outerParentId;
    String displayName = attr(e, "displayName");
    if (displayName == null && attr(e, "key") != null) {
      displayName = message(attr(e, "bundle"), attr(e, "key"));
    }
    if (displayName == null && instance != null) displayName = instance.substring(instance.lastIndexOf('.') + 1);
    if (displayName == null) displayName = id;
    if (instance != null || provider != null) {
      String className = instance != null ? instance : provider;
      boolean isProvider = instance == null;
      Class<?> type = isProvider ? null : Class.forName(className.trim(), false, loader);
      ShowSettingsUtil.getInstance().registerConfigurable(id, displayName, parentId, type, project -> createConfigurable(className, isProvider, project, projectLevel));
    }
    for (Element nested : children(e, "configurable")) registerConfigurable(nested, id, projectLevel);
  }

  private Configurable createConfigurable(String className, boolean isProvider, Project project, boolean projectLevel) {
    try {
      ComponentManagerImpl container = projectLevel && project instanceof ComponentManagerImpl
                                       ? (ComponentManagerImpl)project
                                       : (ComponentManagerImpl)ApplicationManager.getApplication();
      Object created = container.instantiate(loadClass(className));
      if (isProvider) {
        Method create = created.getClass().getMethod("createConfigurable");
        create.setAccessible(true);
        created = create.invoke(created);
      }
      return (Configurable)created;
    }
    catch (Throwable t) {
      LOG.error("Cannot create settings page " + className, t);
      return null;
    }
  }

  // ---------------------------------------------------------------- actions

  private void registerActionElement(Element e, DefaultActionGroup parent) {
    try {
      switch (e.getTagName()) {
        case "action" -> registerAction(e, parent);
        case "group" -> registerGroup(e, parent);
        case "reference" -> {
          String ref = attr(e, "ref");
          if (ref == null) ref = attr(e, "id");
          if (parent == null || ref == null) return;
          AnAction target = ActionManager.getInstance().getAction(ref);
          if (target != null) parent.add(target);
          else deferredGroupAdds.add(new String[]{ActionManager.getInstance().getId(parent), ref, "last", null});
          for (Element add : children(e, "add-to-group")) deferAddToGroup(add, ref);
        }
        case "separator" -> {
          if (parent != null) {
            String text = attr(e, "text");
            if (text == null && attr(e, "key") != null) text = message(null, attr(e, "key"));
            parent.add(text == null ? Separator.getInstance() : new Separator(text));
          }
        }
        default -> {
        }
      }
    }
    catch (Throwable t) {
      LOG.error("Cannot register <" + e.getTagName() + "> " + describe(e), t);
    }
  }

  private void registerAction(Element e, DefaultActionGroup parent) throws Exception {
    String className = attr(e, "class");
    String id = orDefault(attr(e, "id"), className);
    AnAction action = (AnAction)((ComponentManagerImpl)ApplicationManager.getApplication()).instantiate(loadClass(className));
    applyPresentation(action.getTemplatePresentation(), e, "action", id);
    registerShortcuts(id, e);
    String useShortcutOf = attr(e, "use-shortcut-of");
    if (useShortcutOf != null) {
      Keymap keymap = KeymapManager.getInstance().getActiveKeymap();
      // The other action's shortcuts are copied once, at registration, into the active keymap
      // only. The IntelliJ Platform binds the action to the other action's shortcuts, so later
      // keymap changes also reach it.
      for (com.intellij.openapi.actionSystem.Shortcut shortcut : keymap.getShortcuts(useShortcutOf)) keymap.addShortcut(id, shortcut);
    }
    ActionManager.getInstance().registerAction(id, action);
    actionIds.add(id);
    actionCount++;
    if (parent != null) parent.add(action);
    for (Element add : children(e, "add-to-group")) deferAddToGroup(add, id);
  }

  private void registerGroup(Element e, DefaultActionGroup parent) throws Exception {
    String className = attr(e, "class");
    String id = attr(e, "id");
    ActionGroup group;
    if (className == null) {
      group = new DefaultActionGroup();
    }
    else {
      group = (ActionGroup)((ComponentManagerImpl)ApplicationManager.getApplication()).instantiate(loadClass(className));
    }
    if (attr(e, "popup") != null) group.setPopup(Boolean.parseBoolean(attr(e, "popup")));
    if (id == null) id = className != null ? className : "group." + System.identityHashCode(group);
    applyPresentation(group.getTemplatePresentation(), e, "group", id);
    registerShortcuts(id, e);
    ActionManager.getInstance().registerAction(id, group);
    actionIds.add(id);
    actionCount++;
    if (parent != null) parent.add(group);
    for (Element c : children(e)) {
      if (c.getTagName().equals("add-to-group")) {
        deferAddToGroup(c, id);
      }
      else if (c.getTagName().equals("action") || c.getTagName().equals("group") || c.getTagName().equals("reference")
               || c.getTagName().equals("separator")) {
        if (group instanceof DefaultActionGroup defaultGroup) registerActionElement(c, defaultGroup);
        else LOG.warn("Group " + id + " (" + className + ") is not a DefaultActionGroup; its <" + c.getTagName() + "> is ignored");
      }
    }
  }

  private void applyPresentation(Presentation presentation, Element e, String kind, String id) {
    String text = attr(e, "text");
    if (text == null) text = message(null, kind + "." + id + ".text");
    if (text != null && !text.isEmpty()) presentation.setText(text);
    String description = attr(e, "description");
    if (description == null) description = message(null, kind + "." + id + ".description");
    if (description != null && !description.isEmpty()) presentation.setDescription(description);
    Icon icon = icon(attr(e, "icon"));
    if (icon != null) presentation.setIcon(icon);
  }

  private void deferAddToGroup(Element add, String actionId) {
    String groupId = attr(add, "group-id");
    if (groupId == null) return;
    deferredGroupAdds.add(new String[]{groupId, actionId, orDefault(attr(add, "anchor"), "last"), attr(add, "relative-to-action")});
  }

  private void flushDeferredGroupAdds() {
    ActionManager am = ActionManager.getInstance();
    for (String[] add : deferredGroupAdds) {
      String groupId = add[0];
      AnAction action = am.getAction(add[1]);
      if (action == null) {
        LOG.warn("add-to-group: no action " + add[1] + " for group " + groupId);
        continue;
      }
      AnAction target = am.getAction(groupId);
      // This stub creates a missing target group and registers it under the requested id. The
      // IntelliJ Platform reports an add-to-group whose group is not registered and does not
      // create that group.
      if (target == null) {
        DefaultActionGroup created = new DefaultActionGroup();
        created.getTemplatePresentation().setText(groupId);
        am.registerAction(groupId, created);
        target = created;
        LOG.info("add-to-group: created the missing group " + groupId);
      }
      if (!(target instanceof DefaultActionGroup group)) {
        LOG.warn("add-to-group: " + groupId + " is not a DefaultActionGroup");
        continue;
      }
      if (group.containsAction(action)) continue;
      Anchor anchor = switch (add[2].toLowerCase(Locale.ROOT)) {
        case "first" -> Anchor.FIRST;
        case "before" -> Anchor.BEFORE;
        case "after" -> Anchor.AFTER;
        default -> Anchor.LAST;
      };
      group.add(action, new Constraints(anchor, add[3]));
    }
    deferredGroupAdds.clear();
  }

  /** Keyboard shortcuts of the active keymap (or of "$default" when the action has none for it). */
  private void registerShortcuts(String actionId, Element e) {
    // Only the active keymap gets shortcuts in this stub: the entries for its name, or else the
    // $default ones. The IntelliJ Platform records each keyboard-shortcut under the keymap it
    // names, so a keymap chosen later also has its own shortcuts.
    Keymap keymap = KeymapManager.getInstance().getActiveKeymap();
    Map<String, List<Element>> byKeymap = new LinkedHashMap<>();
    for (Element s : children(e, "keyboard-shortcut")) {
      byKeymap.computeIfAbsent(orDefault(attr(s, "keymap"), KeymapManager.DEFAULT_IDEA_KEYMAP), k -> new ArrayList<>()).add(s);
    }
    List<Element> chosen = byKeymap.get(keymap.getName());
    if (chosen == null) chosen = byKeymap.get(KeymapManager.DEFAULT_IDEA_KEYMAP);
    if (chosen == null) return;
    for (Element s : chosen) {
      KeyStroke first = keyStroke(attr(s, "first-keystroke"));
      KeyStroke second = keyStroke(attr(s, "second-keystroke"));
      if (first == null) {
        LOG.warn("Cannot parse shortcut '" + attr(s, "first-keystroke") + "' of " + actionId);
        continue;
      }
      KeyboardShortcut shortcut = new KeyboardShortcut(first, second);
      if ("true".equals(attr(s, "remove"))) keymap.removeShortcut(actionId, shortcut);
      else {
        if ("true".equals(attr(s, "replace-all"))) keymap.removeAllActionShortcuts(actionId);
        keymap.addShortcut(actionId, shortcut);
      }
    }
  }

  private static final Set<String> MODIFIERS = Set.of("shift", "control", "ctrl", "meta", "alt", "altgraph", "alt_graph", "button1",
                                                      "button2", "button3", "typed", "pressed", "released");

  /** Parses plugin.xml key strokes such as "control shift A", "ctrl alt BACK_SLASH", "shift ESCAPE". */
  public static KeyStroke keyStroke(String text) {
    if (text == null || text.isBlank()) return null;
    StringBuilder sb = new StringBuilder();
    for (String token : text.trim().split("\\s+")) {
      String lower = token.toLowerCase(Locale.ROOT);
      if (sb.length() > 0) sb.append(' ');
      if (MODIFIERS.contains(lower)) sb.append(lower.equals("alt_graph") || lower.equals("altgraph") ? "altGraph" : lower);
      else sb.append(token.toUpperCase(Locale.ROOT));
    }
    return KeyStroke.getKeyStroke(sb.toString());
  }

  // ---------------------------------------------------------------- listeners

  /** Subscribes the applicationListeners on the current Application's bus (lazily created on first event). */
  public void subscribeApplicationListeners() {
    ComponentManagerImpl app = (ComponentManagerImpl)ApplicationManager.getApplication();
    Disposable parent = Disposer.newDisposable((Disposable)app, "application listeners of " + descriptor.getName());
    unloadParts.add(parent);
    for (ListenerSpec spec : applicationListeners) subscribe(app, spec, parent);
  }

  /** Registers tool windows and project listeners for a new project and preloads its preload services. */
  public void registerForProject(Project project) {
    ComponentManagerImpl container = (ComponentManagerImpl)project;
    Disposable parent = Disposer.newDisposable(project, "project listeners of " + descriptor.getName());
    unloadParts.add(parent);
    for (ListenerSpec spec : projectListeners) subscribe(container, spec, parent);
    for (String service : preloadProjectServices) {
      try {
        project.getService(loadClass(service));
      }
      catch (Throwable t) {
        LOG.error("Cannot preload project service " + service, t);
      }
    }
  }

  /**
   * Disposes the plug-in's parts as the platform does when it unloads at run time: its listeners and message-bus connections, its
   * extensions, its actions and groups (taken out of every group), its tool windows and the services it created. The stand-in host
   * loads plug-ins with its own class loader, so the plug-in's classes are those outside the host's packages.
   */
  public void unload() {
    for (Disposable part : unloadParts) Disposer.dispose(part);
    unloadParts.clear();
    ExtensionPointName.unregisterExtensions(descriptor);
    java.util.function.Predicate<Class<?>> own = cls -> !cls.getName().matches("(com\\.intellij|org\\.jetbrains|git4idea|kotlinx\\.dnq)\\..*");
    ((MessageBusImpl)ApplicationManager.getApplication().getMessageBus()).disconnectHandlers(own);
    ActionManager am = ActionManager.getInstance();
    List<AnAction> actions = actionIds.stream().map(am::getAction).filter(java.util.Objects::nonNull).toList();
    actionIds.forEach(am::unregisterAction);
    for (String id : am.getActionIdList("")) if (am.getAction(id) instanceof DefaultActionGroup group) actions.forEach(group::remove);
    actionIds.clear();
    for (Project project : ProjectManager.getInstance().getOpenProjects()) {
      for (ToolWindowSpec spec : toolWindows) ToolWindowManager.getInstance(project).unregisterToolWindow(spec.id());
      ((ComponentManagerImpl)project).disposeServices(own);
    }
    ((ComponentManagerImpl)ApplicationManager.getApplication()).disposeServices(own);
  }

  private void subscribe(ComponentManagerImpl container, ListenerSpec spec, Disposable parent) {
    try {
      Class<?> topic = loadClass(spec.topicClass());
      Class<?> listenerClass = loadClass(spec.listenerClass());
      Supplier<Object> create = () -> container.instantiate(listenerClass);
      Object handler = topic.isInterface() ? lazyListener(topic, create, spec.listenerClass()) : create.get();
      ((MessageBusImpl)container.getMessageBus()).subscribeToListenerClass(topic, handler, parent);
    }
    catch (Throwable t) {
      LOG.error("Cannot subscribe listener " + spec.listenerClass() + " to " + spec.topicClass(), t);
    }
  }

  /** A listener created on its first event, as the platform does for plugin.xml listeners. */
  private static Object lazyListener(Class<?> topic, Supplier<Object> create, String name) {
    Object[] instance = new Object[1];
    boolean[] failed = new boolean[1];
    return Proxy.newProxyInstance(topic.getClassLoader(), new Class<?>[]{topic}, (proxy, method, args) -> {
      if (method.getDeclaringClass() == Object.class) {
        return switch (method.getName()) {
          case "equals" -> proxy == args[0];
          case "hashCode" -> System.identityHashCode(proxy);
          default -> "LazyListener(" + name + ")";
        };
      }
      Object target;
      synchronized (instance) {
        if (instance[0] == null && !failed[0]) {
          try {
            instance[0] = create.get();
          }
          catch (Throwable t) {
            failed[0] = true;
            LOG.error("Cannot create listener " + name, t);
          }
        }
        target = instance[0];
      }
      if (target == null) return defaultValue(method.getReturnType());
      try {
        return method.invoke(target, args);
      }
      catch (InvocationTargetException e) {
        throw e.getCause();
      }
    });
  }

  private static Object defaultValue(Class<?> type) {
    if (!type.isPrimitive() || type == void.class) return null;
    if (type == boolean.class) return false;
    if (type == long.class) return 0L;
    if (type == double.class) return 0d;
    if (type == float.class) return 0f;
    if (type == char.class) return '\0';
    if (type == byte.class) return (byte)0;
    if (type == short.class) return (short)0;
    return 0;
  }

  // ---------------------------------------------------------------- helpers

  public Class<?> loadClass(String name) throws ClassNotFoundException {
    if (name == null) throw new ClassNotFoundException("no class named in plugin.xml");
    return Class.forName(name.trim(), true, loader);
  }

  /** An icon given in plugin.xml: a resource path ("/icons/x.svg") or a static field ("a.b.Icons.Foo", "AllIcons.General.Add"). */
  public Icon icon(String ref) {
    if (ref == null || ref.isBlank()) return null;
    ref = ref.trim();
    if (ref.startsWith("/") || ref.endsWith(".svg") || ref.endsWith(".png")) {
      return IconLoader.getIcon(ref.startsWith("/") ? ref : "/" + ref, loader);
    }
    String qualified = ref.startsWith("AllIcons.") ? "com.intellij.icons." + ref : ref;
    int lastDot = qualified.lastIndexOf('.');
    if (lastDot < 0) return null;
    String owner = qualified.substring(0, lastDot);
    String field = qualified.substring(lastDot + 1);
    while (true) {
      try {
        Field f = Class.forName(owner, true, loader).getField(field);
        Object value = f.get(null);
        return value instanceof Icon icon ? icon : null;
      }
      catch (ClassNotFoundException e) {
        int dot = owner.lastIndexOf('.');
        if (dot < 0) break;
        owner = owner.substring(0, dot) + "$" + owner.substring(dot + 1);
      }
      catch (Throwable t) {
        break;
      }
    }
    LOG.debug("Icon not found: " + ref);
    return null;
  }

  /** A message of the named bundle (or of plugin.xml's resource-bundle), or null. */
  public String message(String bundleName, String key) {
    try {
      ResourceBundle b = bundleName == null || bundleName.equals(this.bundleName) ? bundle
                         : ResourceBundle.getBundle(bundleName, Locale.getDefault(), loader);
      return b == null || !b.containsKey(key) ? null : b.getString(key);
    }
    catch (MissingResourceException e) {
      return null;
    }
  }

  public static ToolWindowAnchor anchor(String text) {
    return text == null ? ToolWindowAnchor.RIGHT : ToolWindowAnchor.fromText(text);
  }

  private static Object newInstance(Constructor<?> c, Object... args) throws Exception {
    try {
      return c.newInstance(args);
    }
    catch (InvocationTargetException e) {
      if (e.getCause() instanceof Exception ex) throw ex;
      throw e;
    }
  }

  private static boolean osMatches(String os) {
    if (os == null) return true;
    String name = System.getProperty("os.name", "").toLowerCase(Locale.ROOT);
    return switch (os) {
      case "mac" -> name.startsWith("mac");
      case "windows" -> name.startsWith("windows");
      case "linux" -> name.contains("linux");
      case "unix" -> !name.startsWith("windows");
      default -> true;
    };
  }

  static String attr(Element e, String name) {
    if (e == null || !e.hasAttribute(name)) return null;
    return e.getAttribute(name);
  }

  static String text(Element e) {
    if (e == null) return null;
    String t = e.getTextContent();
    return t == null || t.isBlank() ? null : t.trim();
  }

  static Element child(Element e, String name) {
    for (Element c : children(e)) if (c.getTagName().equals(name)) return c;
    return null;
  }

  static List<Element> children(Element e) {
    List<Element> result = new ArrayList<>();
    NodeList list = e.getChildNodes();
    for (int i = 0; i < list.getLength(); i++) {
      if (list.item(i) instanceof Element c) result.add(c);
    }
    return result;
  }

  static List<Element> children(Element e, String name) {
    List<Element> result = new ArrayList<>();
    for (Element c : children(e)) if (c.getTagName().equals(name)) result.add(c);
    return result;
  }

  private static String orDefault(String value, String fallback) {
    return value == null || value.isEmpty() ? fallback : value;
  }

  private static String describe(Element e) {
    StringBuilder sb = new StringBuilder("<").append(e.getTagName());
    for (int i = 0; i < e.getAttributes().getLength(); i++) {
      Node a = e.getAttributes().item(i);
      sb.append(' ').append(a.getNodeName()).append("=\"").append(a.getNodeValue()).append('"');
    }
    return sb.append("/>").toString();
  }
}
