// Stand-in for the IntelliJ Platform: a settings page, written from the plug-in's call sites.
package com.intellij.openapi.options;


import javax.swing.JComponent;

public interface Configurable {
  String getDisplayName();

  JComponent createComponent();

  boolean isModified();

  void apply() throws ConfigurationException;

  default void reset() {
  }

  default void disposeUIResources() {
  }

  default JComponent getPreferredFocusedComponent() {
    return null;
  }
}
