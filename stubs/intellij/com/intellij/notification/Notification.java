// Stand-in for the IntelliJ Platform: a notification with title, content, type and actions; notify() hands it to the NotificationsManager, written from the plug-in's call sites.
package com.intellij.notification;

import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.DataKey;
import com.intellij.openapi.project.Project;

import javax.swing.Icon;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class Notification {
  /** The data key under which a notification's actions find their notification. */
  public static final DataKey<Notification> KEY = DataKey.create("Notification");

  private final String myGroupId;
  private String myTitle;
  private String mySubtitle;
  private String myContent;
  private NotificationType myType;
  private Icon myIcon;
  private boolean myImportant;
  private boolean myExpired;
  private Project myProject;
  private final List<AnAction> myActions = new ArrayList<>();
  private final List<Runnable> myWhenExpired = new CopyOnWriteArrayList<>();

  public Notification(String groupId, String content, NotificationType type) {
    this(groupId, "", content, type);
  }

  public Notification(String groupId, String title, String content, NotificationType type) {
    myGroupId = groupId;
    myTitle = title;
    myContent = content;
    myType = type;
  }

  public String getGroupId() {
    return myGroupId;
  }

  public String getTitle() {
    return myTitle;
  }

  public Notification setTitle(String title) {
    myTitle = title == null ? "" : title;
    return this;
  }

  public Notification setTitle(String title, String subtitle) {
    setTitle(title);
    return setSubtitle(subtitle);
  }

  public Notification setSubtitle(String subtitle) {
    mySubtitle = subtitle;
    return this;
  }

  public String getContent() {
    return myContent;
  }

  public Notification setContent(String content) {
    myContent = content == null ? "" : content;
    return this;
  }

  public NotificationType getType() {
    return myType;
  }

  public Icon getIcon() {
    return myIcon;
  }

  public Notification setIcon(Icon icon) {
    myIcon = icon;
    return this;
  }

  public boolean isImportant() {
    return myImportant;
  }

  /**
   * Returns nothing here, while the IntelliJ Platform's setImportant returns the notification so
   * that calls can be chained.
   */
  public void setImportant(boolean important) {
    myImportant = important;
  }

  public Project getProject() {
    return myProject;
  }

  public Notification addAction(AnAction action) {
    myActions.add(action);
    return this;
  }

  public Notification addActions(java.util.Collection<? extends AnAction> actions) {
    myActions.addAll(actions);
    return this;
  }

  public List<AnAction> getActions() {
    return Collections.unmodifiableList(myActions);
  }

  /**
   * Hands the notification straight to this stub's NotificationsManager instead of publishing it
   * on the platform's Notifications topic, so code subscribed to that topic never sees it.
   */
  public void notify(Project project) {
    myProject = project;
    NotificationsManager.getNotificationsManager().show(this, project);
  }

  public boolean isExpired() {
    return myExpired;
  }

  public void expire() {
    if (myExpired) return;
    myExpired = true;
    NotificationsManager.getNotificationsManager().expired(this);
    for (Runnable runnable : myWhenExpired) {
      try {
        runnable.run();
      }
      catch (RuntimeException ignored) {
      }
    }
  }

  public Notification whenExpired(Runnable whenExpired) {
    myWhenExpired.add(whenExpired);
    return this;
  }

  public void hideBalloon() {
    NotificationsManager.getNotificationsManager().hideBalloon(this);
  }

  @Override
  public String toString() {
    return myType + ": " + myTitle + (myContent.isEmpty() ? "" : " - " + myContent);
  }
}
