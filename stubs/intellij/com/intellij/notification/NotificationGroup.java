// Stand-in for the IntelliJ Platform: a group of notifications (declared in plugin.xml), written from the plug-in's call sites.
package com.intellij.notification;


public final class NotificationGroup {
  private final String myId;
  private final boolean myStickyBalloons;

  public NotificationGroup(String id, boolean stickyBalloons) {
    myId = id;
    myStickyBalloons = stickyBalloons;
  }

  public boolean isSticky() {
    return myStickyBalloons;
  }
}
