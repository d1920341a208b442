// Stand-in for the IntelliJ Platform: the thread on which an action's update() runs, written from the plug-in's call sites.
package com.intellij.openapi.actionSystem;

public enum ActionUpdateThread {
  EDT,
  BGT
}
