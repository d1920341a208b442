// Stand-in for the IntelliJ Platform: a group of notifications (declared in plugin.xml), written from the plug-in's call sites.
package com.intellij.notification;


public final class NotificationGroup {
  private final String myId;
  private final boolean myStickyBalloons;

  public NotificationGroup(String id, boolean stickyBalloons) {
    myId = id;
    myStickyBalloons = stickyBalloons;
  }

  public String getDisplayId() {
    return myId;
  }

  public boolean isSticky() {
    return myStickyBalloons;
  }

  public Notification createNotification(String content, NotificationType type) {
    return new Notification(myId, "", content, type);
  }

  public Notification createNotification(String title, String content, NotificationType type) {
    return new Notification(myId, title == null ? "" : title, content, type);
  }
}
