/*
 * Finds plugin updates through the 2021.1 platform's update-check API, reached by reflection so
 * nothing links to it at compile time. It calls the static UpdateChecker.checkPluginsUpdate with
 * the indicator, then getAvailableUpdates on the returned object. A null collection or any
 * reflection failure yields an empty list, and failures are also logged as errors.
 */
package com.github.cyvotia.update;

import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.progress.ProgressIndicator;
import com.intellij.openapi.updateSettings.impl.PluginDownloader;
import com.intellij.openapi.updateSettings.impl.UpdateChecker;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Collection;
import java.util.Collections;

import org.jetbrains.annotations.NotNull;

/**
 * Checking update API for 2021.1
 */
final class UpdaterChecker2021_1 {

  @NotNull
  static Collection<PluginDownloader> findAvailableUpdates(@NotNull ProgressIndicator indicator) {
    try {
      Method method = UpdateChecker.class.getMethod("checkPluginsUpdate", ProgressIndicator.class);
      Object result = method.invoke(null, indicator);
      // getDeclaredMethod looks only at the result's own class, not at inherited methods.
      method = result.getClass().getDeclaredMethod("getAvailableUpdates");
      Object updates = method.invoke(result);
      return updates == null ? Collections.emptyList() : (Collection<PluginDownloader>) updates;
    }
    catch (NoSuchMethodException | InvocationTargetException | IllegalAccessException e) {
      LOG.error(e);
      return Collections.emptyList();
    }
  }

  private static final Logger LOG = Logger.getInstance(UpdaterChecker2021_1.class);
}
