// Stand-in for the IntelliJ Platform: looks up notification groups by id (the host registers plugin.xml's groups), written from the plug-in's call sites.
package com.intellij.notification;


import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class NotificationGroupManager {
  private static final NotificationGroupManager ourInstance = new NotificationGroupManager();
  private final Map<String, NotificationGroup> myGroups = new ConcurrentHashMap<>();

  public static NotificationGroupManager getInstance() {
    return ourInstance;
  }

  public void registerNotificationGroup(String id, boolean sticky) {
    myGroups.put(id, new NotificationGroup(id, sticky));
  }

  /** Returns the group; an id that was not registered gets a non-sticky group on first use. */
  public NotificationGroup getNotificationGroup(String id) {
    return myGroups.computeIfAbsent(id, key -> new NotificationGroup(key, false));
  }
}
