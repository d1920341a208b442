// Stand-in for the IntelliJ Platform: the items found by a search-everywhere contributor, written from the plug-in's call sites.
package com.intellij.ide.actions.searcheverywhere;


import java.util.List;

public class ContributorSearchResult<T> {
  private final List<T> myItems;
  private final boolean myHasMoreItems;

  public ContributorSearchResult(List<T> items, boolean hasMoreItems) {
    myItems = items;
    myHasMoreItems = hasMoreItems;
  }

  public List<T> getItems() {
    return myItems;
  }

  public boolean hasMoreItems() {
    return myHasMoreItems;
  }

  public boolean isEmpty() {
    return myItems.isEmpty();
  }
}
