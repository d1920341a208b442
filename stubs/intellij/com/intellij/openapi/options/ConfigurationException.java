// Stand-in for the IntelliJ Platform: thrown by a settings page that cannot apply its values, written from the plug-in's call sites.
package com.intellij.openapi.options;


public class ConfigurationException extends Exception {
  private final String myTitle;

  public ConfigurationException(String message) {
    this(message, "Cannot Save Settings");
  }

  public ConfigurationException(String message, String title) {
    super(message);
    myTitle = title;
  }

  public ConfigurationException(String message, Throwable cause, String title) {
    super(message, cause);
    myTitle = title;
  }

  public String getTitle() {
    return myTitle;
  }
}
