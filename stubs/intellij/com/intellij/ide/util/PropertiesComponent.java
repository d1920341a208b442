// Stand-in for the IntelliJ Platform: application- and project-level key/value properties, a service kept with the host's states, written from the plug-in's call sites.
package com.intellij.ide.util;

import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.components.PersistentStateComponent;
import com.intellij.openapi.project.Project;

import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

public class PropertiesComponent implements PersistentStateComponent<PropertiesComponent.State> {
  public static final class State {
    public Map<String, String> values = new TreeMap<>();
  }

  private final Map<String, String> myValues = new ConcurrentHashMap<>();

  public static PropertiesComponent getInstance() {
    return ApplicationManager.getApplication().getService(PropertiesComponent.class);
  }

  public static PropertiesComponent getInstance(Project project) {
    return project.getService(PropertiesComponent.class);
  }

  @Override
  public State getState() {
    State state = new State();
    state.values.putAll(myValues);
    return state;
  }

  @Override
  public void loadState(State state) {
    myValues.putAll(state.values);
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
