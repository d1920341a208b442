// Stand-in for the IntelliJ Platform: application- and project-level key/value properties kept in memory, written from the plug-in's call sites.
package com.intellij.ide.util;

import com.intellij.openapi.project.Project;

import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;

public class PropertiesComponent {
  private static final PropertiesComponent ourApplicationInstance = new PropertiesComponent();
  private static final Map<Project, PropertiesComponent> ourProjectInstances = new WeakHashMap<>();

  private final Map<String, String> myValues = new ConcurrentHashMap<>();

  public static PropertiesComponent getInstance() {
    return ourApplicationInstance;
  }

  public static PropertiesComponent getInstance(Project project) {
    synchronized (ourProjectInstances) {
      return ourProjectInstances.computeIfAbsent(project, p -> new PropertiesComponent());
    }
  }

  public String getValue(String name) {
    return myValues.get(name);
  }

  public String getValue(String name, String defaultValue) {
    String value = myValues.get(name);
    return value != null ? value : defaultValue;
  }

  public void setValue(String name, String value) {
    if (value == null) myValues.remove(name);
    else myValues.put(name, value);
  }

  public void setValue(String name, String value, String defaultValue) {
    if (value == null || value.equals(defaultValue)) myValues.remove(name);
    else myValues.put(name, value);
  }

  public void setValue(String name, boolean value) {
    myValues.put(name, String.valueOf(value));
  }

  public void setValue(String name, int value, int defaultValue) {
    if (value == defaultValue) myValues.remove(name);
    else myValues.put(name, String.valueOf(value));
  }

  public boolean getBoolean(String name, boolean defaultValue) {
    String value = myValues.get(name);
    return value != null ? Boolean.parseBoolean(value) : defaultValue;
  }

  public boolean getBoolean(String name) {
    return getBoolean(name, false);
  }

  public int getInt(String name, int defaultValue) {
    try {
      String value = myValues.get(name);
      return value != null ? Integer.parseInt(value) : defaultValue;
    }
    catch (NumberFormatException e) {
      return defaultValue;
    }
  }

  public void unsetValue(String name) {
    myValues.remove(name);
  }
}
