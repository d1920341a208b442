// Stand-in for the IntelliJ Platform: builds data contexts from the Swing component hierarchy and the providers registered on components, written from the plug-in's call sites.
package com.intellij.ide;

import com.intellij.openapi.actionSystem.CommonDataKeys;
import com.intellij.openapi.actionSystem.DataContext;
import com.intellij.openapi.actionSystem.DataProvider;
import com.intellij.openapi.actionSystem.PlatformCoreDataKeys;
import com.intellij.openapi.wm.ToolWindow;
import org.jetbrains.concurrency.AsyncPromise;
import org.jetbrains.concurrency.Promise;

import javax.swing.JComponent;
import javax.swing.JPopupMenu;
import javax.swing.SwingUtilities;
import java.awt.Component;
import java.awt.KeyboardFocusManager;
import java.awt.Window;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Builds a data context by walking up from a component through its Swing parents, and from a popup
 * menu to its invoker. Each level asks the provider stored in the component's client property,
 * then the component itself, and the first non-null value wins. Global providers are asked last,
 * and an editor is hidden from components in tool windows or owned windows.
 */
public class DataManager {
  private static final String PROVIDER_KEY = "DataManager.dataProvider";
  private static final DataManager ourInstance = new DataManager();

  private final List<DataProvider> myGlobalProviders = new CopyOnWriteArrayList<>();

  protected DataManager() {
  }

  public static DataManager getInstance() {
    return ourInstance;
  }

  public static void registerDataProvider(JComponent component, DataProvider provider) {
    component.putClientProperty(PROVIDER_KEY, provider);
  }

  public static DataProvider getDataProvider(JComponent component) {
    Object provider = component.getClientProperty(PROVIDER_KEY);
    return provider instanceof DataProvider ? (DataProvider)provider : null;
  }

  /** Adds a provider asked after the component hierarchy (the host's start registers the application-wide data here). */
  public void addGlobalDataProvider(DataProvider provider) {
    myGlobalProviders.add(provider);
  }

  public DataContext getDataContext(Component component) {
    return new ComponentDataContext(component);
  }

  public DataContext getDataContext() {
    return getDataContext(KeyboardFocusManager.getCurrentKeyboardFocusManager().getFocusOwner());
  }

  public Promise<DataContext> getDataContextFromFocusAsync() {
    AsyncPromise<DataContext> promise = new AsyncPromise<>();
    // The promise is resolved at once with the current focus owner's context, whereas the platform
    // waits for focus to settle.
    promise.setResult(getDataContext());
    return promise;
  }

  private final class ComponentDataContext implements DataContext {
    private final Component myComponent;

    ComponentDataContext(Component component) {
      myComponent = component;
    }

    @Override
    public Object getData(String dataId) {
      if (PlatformCoreDataKeys.CONTEXT_COMPONENT.is(dataId) && myComponent != null) return myComponent;
      Component c = myComponent;
      boolean inToolWindow = false;
      while (c != null) {
        Object value = null;
        if (c instanceof JComponent jc) {
          inToolWindow |= jc.getClientProperty(ToolWindow.class) != null;
          DataProvider provider = getDataProvider(jc);
          if (provider != null) value = safeGet(provider, dataId);
        }
        if (value == null && c instanceof DataProvider provider) value = safeGet(provider, dataId);
        if (value != null) return value;
        Component parent = c.getParent();
        if (parent == null && c instanceof JPopupMenu menu) parent = menu.getInvoker();
        c = parent;
      }
      // As on the platform, the components of a dialog, popup or tool window do not see the editor under or beside it.
      Window window = myComponent == null ? null : SwingUtilities.getWindowAncestor(myComponent);
      if (CommonDataKeys.EDITOR.is(dataId) && (inToolWindow || window != null && window.getOwner() != null)) return null;
      for (DataProvider provider : myGlobalProviders) {
        Object value = safeGet(provider, dataId);
        if (value != null) return value;
      }
      return null;
    }

    private static Object safeGet(DataProvider provider, String dataId) {
      try {
        return provider.getData(dataId);
      }
      catch (RuntimeException e) {
        return null;
      }
    }
  }
}
