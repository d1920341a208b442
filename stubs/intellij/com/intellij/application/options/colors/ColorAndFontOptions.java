// Stand-in for the IntelliJ Platform: the colour scheme settings page entry point, written from the plug-in's call sites.
package com.intellij.application.options.colors;

import com.intellij.openapi.actionSystem.DataContext;
import com.intellij.openapi.options.Configurable;
import com.intellij.openapi.options.ex.Settings;

import java.util.logging.Logger;

public final class ColorAndFontOptions {
  private static final Logger LOG = Logger.getLogger(ColorAndFontOptions.class.getName());
  public static final String ID = "reference.settingsdialog.IDE.editor.colors";

  private ColorAndFontOptions() {
  }

  /**
   * Selects the colour scheme page in the open settings dialog (found through the data context), when such a page is
   * registered. Returns whether a page was selected.
   */
  public static boolean selectOrEditColor(DataContext context, String attrDisplayName, String languageGroupName) {
    Settings settings = Settings.KEY.getData(context);
    if (settings == null) {
      LOG.info("No settings dialog to select the colour of '" + attrDisplayName + "' in");
      return false;
    }
    Configurable page = settings.find(ID);
    if (page == null) page = settings.find("Color Scheme");
    if (page == null) {
      LOG.info("No colour scheme page is registered (" + languageGroupName + " / " + attrDisplayName + ")");
      return false;
    }
    settings.select(page);
    return true;
  }
}
