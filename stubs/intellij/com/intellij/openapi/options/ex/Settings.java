// Stand-in for the IntelliJ Platform: the open settings dialog as seen from its pages (find a page, select it), written from the plug-in's call sites.
package com.intellij.openapi.options.ex;

import com.intellij.openapi.actionSystem.DataKey;
import com.intellij.openapi.options.Configurable;

public abstract class Settings {
  public static final DataKey<Settings> KEY = DataKey.create("SettingsEditor");

  public abstract <T extends Configurable> T find(Class<T> type);

  public abstract Configurable find(String idOrName);

  public abstract void select(Configurable configurable);
}
