// Stand-in for the IntelliJ Platform: a data context layered over a parent with extra data, written from the plug-in's call sites.
package com.intellij.openapi.actionSystem;


public class CustomizedDataContext implements DataContext {
  private final DataContext myParent;
  private final DataProvider myProvider;

  protected CustomizedDataContext(DataContext parent, DataProvider provider) {
    myParent = parent;
    myProvider = provider;
  }

  public static CustomizedDataContext create(DataContext parent, DataProvider provider) {
    return new CustomizedDataContext(parent, provider);
  }

  public DataContext getParent() {
    return myParent;
  }

  @Override
  public Object getData(String dataId) {
    Object value = myProvider.getData(dataId);
    return value != null ? value : myParent.getData(dataId);
  }
}
