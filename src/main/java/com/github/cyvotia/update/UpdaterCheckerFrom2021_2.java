/*
 * Finds enabled plugin updates through the update-check API of 2021.2 and later, reached by
 * reflection. It calls the static UpdateChecker.getInternalPluginUpdates with a null build number
 * and the indicator. It then calls getPluginUpdates and getAllEnabled on the successive results. A
 * null collection or a reflection failure gives an empty list, and failures are also logged as
 * errors.
 */
package com.github.cyvotia.update;

import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.progress.ProgressIndicator;
import com.intellij.openapi.updateSettings.impl.PluginDownloader;
import com.intellij.openapi.updateSettings.impl.UpdateChecker;
import com.intellij.openapi.util.BuildNumber;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Collection;
import java.util.Collections;

import org.jetbrains.annotations.NotNull;

/**
 * Checking update API from 2021.2
 */
final class UpdaterCheckerFrom2021_2 {

  @NotNull
  static Collection<PluginDownloader> findAvailableUpdates(@NotNull ProgressIndicator indicator) {
    try {
      Method method = UpdateChecker.class.getMethod("getInternalPluginUpdates",
        BuildNumber.class, ProgressIndicator.class);
      // The first null is the receiver, as the method is static; the second is the BuildNumber
      // argument.
      Object result = method.invoke(null, null, indicator);
      method = result.getClass().getMethod("getPluginUpdates");
      result = method.invoke(result);
      method = result.getClass().getMethod("getAllEnabled");
      Object updates = method.invoke(result);
      return updates == null ? Collections.emptyList() : (Collection<PluginDownloader>) updates;
    }
    catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException e) {
      LOG.error(e);
      return Collections.emptyList();
    }
  }

  private static final Logger LOG = Logger.getInstance(UpdaterCheckerFrom2021_2.class);
}
