// Stand-in for the IntelliJ Platform: listens to contents being added, removed or selected, written from the plug-in's call sites.
package com.intellij.ui.content;


import java.util.EventListener;

public interface ContentManagerListener extends EventListener {
  default void contentAdded(ContentManagerEvent event) {
  }

  default void contentRemoved(ContentManagerEvent event) {
  }

  default void selectionChanged(ContentManagerEvent event) {
  }
}
