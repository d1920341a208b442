// Stand-in for the IntelliJ Platform: the severity of a notification, written from the plug-in's call sites.
package com.intellij.notification;

public enum NotificationType {
  IDE_UPDATE, INFORMATION, WARNING, ERROR
}
