// Stand-in for the IntelliJ Platform: texts of the platform's settings pages, written from the plug-in's call sites.
package com.intellij.openapi.options;


import java.text.MessageFormat;
import java.util.Map;

public final class OptionsBundle {
  private static final Map<String, String> TEXTS = Map.of(
    "options.attribute.descriptor.inlay.hint.text.without.background", "Inlay Hints//Text without background",
    "options.language.defaults.display.name", "Language Defaults"
  );

  private OptionsBundle() {
  }

  /** The text for the key (the key itself when unknown), with {0}-style parameters filled in. */
  public static String message(String key, Object ... params) {
    String text = TEXTS.getOrDefault(key, key);
    return params.length == 0 ? text : MessageFormat.format(text, params);
  }
}
