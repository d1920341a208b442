// Stand-in for the IntelliJ Platform: a provider answering data ids for a component, written from the plug-in's call sites.
package com.intellij.openapi.actionSystem;


@FunctionalInterface
public interface DataProvider {
  Object getData(String dataId);
}
