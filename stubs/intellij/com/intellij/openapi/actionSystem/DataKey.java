// Stand-in for the IntelliJ Platform: a typed key into a DataContext, written from the plug-in's call sites.
package com.intellij.openapi.actionSystem;


import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

/** Keys are interned by name: create() with the same name returns the same key. */
public final class DataKey<T> {
  private static final ConcurrentMap<String, DataKey<?>> ourKeys = new ConcurrentHashMap<>();
  private final String myName;

  private DataKey(String name) {
    myName = name;
  }

  @SuppressWarnings("unchecked")
  public static <T> DataKey<T> create(String name) {
    return (DataKey<T>) ourKeys.computeIfAbsent(name, DataKey::new);
  }

  public String getName() {
    return myName;
  }

  public boolean is(String dataId) {
    return myName.equals(dataId);
  }

  @SuppressWarnings("unchecked")
  public T getData(DataContext dataContext) {
    return (T) dataContext.getData(myName);
  }

  @Override
  public String toString() {
    return "DataKey(" + myName + ")";
  }
}
