// Stand-in for the IntelliJ Platform: listens to tool windows being registered, shown and changed, written from the plug-in's call sites.
package com.intellij.openapi.wm.ex;

import com.intellij.openapi.wm.ToolWindow;
import com.intellij.openapi.wm.ToolWindowManager;
import com.intellij.util.messages.Topic;

public interface ToolWindowManagerListener {
  Topic<ToolWindowManagerListener> TOPIC = Topic.create("tool window events", ToolWindowManagerListener.class);

  default void stateChanged(ToolWindowManager toolWindowManager) {
  }

  default void toolWindowShown(ToolWindow toolWindow) {
  }
}
