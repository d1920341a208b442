// Stand-in for the IntelliJ Platform: holds the active keymap, written from the plug-in's call sites.
package com.intellij.openapi.keymap;


/**
 * Starts with an empty keymap named by OS; IntelliJ's active keymap holds bundled shortcuts.
 */
public class KeymapManager {
  public static final String DEFAULT_IDEA_KEYMAP = "$default";
  public static final String MAC_OS_X_10_5_PLUS_KEYMAP = "Mac OS X 10.5+";

  private static final KeymapManager ourInstance = new KeymapManager();
  private Keymap myActiveKeymap;

  protected KeymapManager() {
    boolean mac = System.getProperty("os.name", "").toLowerCase().startsWith("mac");
    myActiveKeymap = new Keymap(mac ? MAC_OS_X_10_5_PLUS_KEYMAP : DEFAULT_IDEA_KEYMAP);
  }

  public static KeymapManager getInstance() {
    return ourInstance;
  }

  public Keymap getActiveKeymap() {
    return myActiveKeymap;
  }

  public void setActiveKeymap(Keymap keymap) {
    myActiveKeymap = keymap;
  }
}
