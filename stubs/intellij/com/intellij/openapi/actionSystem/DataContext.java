// Stand-in for the IntelliJ Platform: the data context an action reads its inputs from, written from the plug-in's call sites.
package com.intellij.openapi.actionSystem;


public interface DataContext {
  DataContext EMPTY_CONTEXT = dataId -> null;

  Object getData(String dataId);

  @SuppressWarnings("unchecked")
  default <T> T getData(DataKey<T> key) {
    return (T) getData(key.getName());
  }
}
