// Stand-in for the IntelliJ Platform: keeps every notified Notification in a list, logs it and shows it as a small Swing balloon at the bottom right of the frame, written from the plug-in's call sites.
package com.intellij.notification;

import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.CommonDataKeys;
import com.intellij.openapi.actionSystem.DataContext;
import com.intellij.openapi.actionSystem.impl.SimpleDataContext;
import com.intellij.openapi.actionSystem.ActionPlaces;
import com.intellij.openapi.actionSystem.ex.ActionUtil;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.wm.WindowManager;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JWindow;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GraphicsEnvironment;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;
import java.util.logging.Logger;

public class NotificationsManager {
  private static final Logger LOG = Logger.getLogger("Notifications");
  private static final NotificationsManager ourInstance = new NotificationsManager();
  private static final int BALLOON_TIMEOUT_MS = 10_000;

  private final List<Notification> myAll = new CopyOnWriteArrayList<>();
  private final List<Consumer<Notification>> myListeners = new CopyOnWriteArrayList<>();
  private final Map<Notification, JWindow> myBalloons = new ConcurrentHashMap<>();
  private volatile boolean myBalloonsEnabled = !Boolean.getBoolean("stub.notifications.noBalloons");

  public static NotificationsManager getNotificationsManager() {
    return ourInstance;
  }

  /** Every notification notified so far, oldest first. */
  public List<Notification> getNotifications() {
    return new ArrayList<>(myAll);
  }

  public void clear() {
    myAll.clear();
  }

  /** Called with each notification as it is notified (the host's start can show them in its own UI). */
  public void addListener(Consumer<Notification> listener) {
    myListeners.add(listener);
  }

  public void expire(Notification notification) {
    notification.expire();
  }

  /**
   * Listeners from addListener are called here directly, and any RuntimeException they throw is
   * dropped; nothing goes over the platform's message bus.
   */
  void show(Notification notification, Project project) {
    myAll.add(notification);
    LOG.info("[" + notification.getType() + "] " + notification.getTitle() + (notification.getContent().isEmpty() ? "" : ": " + notification.getContent()));
    for (Consumer<Notification> listener : myListeners) {
      try {
        listener.accept(notification);
      }
      catch (RuntimeException ignored) {
      }
    }
    // With the stub.notifications.noBalloons property set or without a display, a notification
    // only reaches the list, the log and the listeners, and no balloon is shown.
    if (!myBalloonsEnabled || GraphicsEnvironment.isHeadless()) return;
    SwingUtilities.invokeLater(() -> showBalloon(notification, project));
  }

  void expired(Notification notification) {
    SwingUtilities.invokeLater(() -> hideBalloon(notification)); // after a showBalloon already queued
  }

  void hideBalloon(Notification notification) {
    JWindow window = myBalloons.remove(notification);
    if (window != null) SwingUtilities.invokeLater(window::dispose);
  }

  /** Runs a notification action with a data context holding the notification and its project. */
  public static void performAction(Notification notification, AnAction action) {
    DataContext context = SimpleDataContext.builder()
      .add(Notification.KEY, notification)
      .add(CommonDataKeys.PROJECT, notification.getProject())
      .build();
    AnActionEvent event = AnActionEvent.createFromAnAction(action, null, ActionPlaces.NOTIFICATION, context);
    if (ActionUtil.lastUpdateAndCheckDumb(action, event, true)) ActionUtil.performActionDumbAwareWithCallbacks(action, event);
  }

  private void showBalloon(Notification notification, Project project) {
    if (notification.isExpired()) return;
    Window owner = project != null ? WindowManager.getInstance().suggestParentWindow(project) : null;
    if (owner == null) owner = WindowManager.getInstance().findVisibleFrame();
    if (owner == null) return;
    if (!owner.isShowing()) { // as the platform: one posted before the window is up shows once it is
      owner.addWindowListener(new WindowAdapter() {
        @Override
        public void windowOpened(WindowEvent e) {
          e.getWindow().removeWindowListener(this);
          showBalloon(notification, project);
        }
      });
      return;
    }
    // The balloon is a plain JWindow placed at the owner's bottom right and stacked above the
    // balloons still open, not the platform's balloon popup, so it has none of that popup's
    // styling or behaviour.
    JWindow window = new JWindow(owner);
    window.setFocusableWindowState(false);
    JPanel panel = new JPanel(new BorderLayout(6, 4));
    Color border = switch (notification.getType()) {
      case ERROR -> new Color(0xE5, 0x5B, 0x5B);
      case WARNING -> new Color(0xE0, 0xA5, 0x2F);
      default -> new Color(0x9A, 0xA7, 0xB0);
    };
    panel.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createLineBorder(border, 1), BorderFactory.createEmptyBorder(8, 10, 8, 10)));
    String title = notification.getTitle();
    String content = notification.getContent();
    JLabel text = new JLabel("<html><div style='width:260px'>" + (title.isEmpty() ? "" : "<b>" + title + "</b><br>") + content + "</div></html>");
    text.setIcon(notification.getIcon());
    panel.add(text, BorderLayout.CENTER);
    JPanel buttons = new JPanel(new FlowLayout(FlowLayout.LEFT, 4, 0));
    for (AnAction action : notification.getActions()) {
      String label = action.getTemplatePresentation().getText();
      JButton button = new JButton(label == null ? String.valueOf(action) : label);
      button.addActionListener(e -> performAction(notification, action));
      buttons.add(button);
    }
    JButton close = new JButton("\u00D7");
    close.setBorderPainted(false);
    close.setContentAreaFilled(false);
    close.addActionListener(e -> hideBalloon(notification));
    panel.add(close, BorderLayout.EAST);
    if (buttons.getComponentCount() > 0) panel.add(buttons, BorderLayout.SOUTH);
    window.setContentPane(panel);
    window.pack();
    Rectangle bounds = owner.getBounds();
    int stacked = 0;
    for (JWindow other : myBalloons.values()) stacked += other.getHeight() + 6;
    Dimension size = window.getSize();
    window.setLocation(new Point(bounds.x + bounds.width - size.width - 16, bounds.y + bounds.height - size.height - 40 - stacked));
    myBalloons.put(notification, window);
    window.setVisible(true);
    boolean sticky = notification.isImportant() || notification.getType() == NotificationType.ERROR
                     || NotificationGroupManager.getInstance().getNotificationGroup(notification.getGroupId()).isSticky();
    if (!sticky) {
      Timer timer = new Timer(BALLOON_TIMEOUT_MS, e -> hideBalloon(notification));
      timer.setRepeats(false);
      timer.start();
    }
  }
}
