// Stand-in for the IntelliJ Platform: a data context over a fixed map with an optional parent, written from the plug-in's call sites.
package com.intellij.openapi.actionSystem.impl;

import com.intellij.openapi.actionSystem.CommonDataKeys;
import com.intellij.openapi.actionSystem.DataContext;
import com.intellij.openapi.actionSystem.DataKey;
import com.intellij.openapi.project.Project;

import java.util.HashMap;
import java.util.Map;

/**
 * Answers getData from its own map of key names and asks the parent only for absent names; the
 * builder skips null values, and build copies the map, so later builder calls leave built contexts
 * unchanged.
 */
public final class SimpleDataContext implements DataContext {
  private final Map<String, Object> myMap;
  private final DataContext myParent;

  private SimpleDataContext(Map<String, Object> map, DataContext parent) {
    myMap = map;
    myParent = parent;
  }

  public static DataContext getProjectContext(Project project) {
    Map<String, Object> map = new HashMap<>();
    if (project != null) map.put(CommonDataKeys.PROJECT.getName(), project);
    return new SimpleDataContext(map, null);
  }

  public static <T> DataContext getSimpleContext(DataKey<T> key, T data) {
    return builder().add(key, data).build();
  }

  public static <T> DataContext getSimpleContext(DataKey<T> key, T data, DataContext parent) {
    return builder().setParent(parent).add(key, data).build();
  }

  public static Builder builder() {
    return new Builder();
  }

  @Override
  public Object getData(String dataId) {
    if (myMap.containsKey(dataId)) return myMap.get(dataId);
    return myParent != null ? myParent.getData(dataId) : null;
  }

  public static final class Builder {
    private final Map<String, Object> myMap = new HashMap<>();
    private DataContext myParent;

    private Builder() {
    }

    public Builder setParent(DataContext parent) {
      myParent = parent;
      return this;
    }

    public <T> Builder add(DataKey<? super T> key, T value) {
      if (value != null) myMap.put(key.getName(), value);
      return this;
    }

    public Builder addAll(DataContext context, DataKey<?> ... keys) {
      for (DataKey<?> key : keys) {
        Object value = context.getData(key.getName());
        if (value != null) myMap.put(key.getName(), value);
      }
      return this;
    }

    public DataContext build() {
      return new SimpleDataContext(new HashMap<>(myMap), myParent);
    }
  }
}
