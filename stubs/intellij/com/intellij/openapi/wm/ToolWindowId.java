// Stand-in for the IntelliJ Platform: ids of the platform's tool windows, written from the plug-in's call sites.
package com.intellij.openapi.wm;

public interface ToolWindowId {
  String COMMANDER = "Commander";
  String MESSAGES_WINDOW = "Messages";
  String PROJECT_VIEW = "Project";
  String STRUCTURE_VIEW = "Structure";
  String DEBUG = "Debug";
  String RUN = "Run";
  String FIND = "Find";
  String TODO_VIEW = "TODO";
  String BUILD = "Build";
  String SERVICES = "Services";
}
