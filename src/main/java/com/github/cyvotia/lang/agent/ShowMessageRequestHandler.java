/*
 * Answers the agent's show-message requests by showing either a modal dialog or an IDE
 * notification, and returns a promise for the action item the user picks. handleMessage drops
 * log-type messages, sends modal requests to handleModalMessage and all other requests to
 * handleNotificationMessage. Both paths look up a click handler by the action's title in the
 * shared actionStrategies map and fall back to defaultStrategy; each handler resolves the promise
 * with the clicked item. A promise resolved with null means no choice was offered or made, and a
 * notification that expires cancels its promise.
 */
package com.github.cyvotia.lang.agent;

import com.github.cyvotia.CopilotBundle;
import com.github.cyvotia.CopilotNotifications;
import com.github.cyvotia.lang.agent.notifications.MessageActionItem;
import com.github.cyvotia.lang.agent.notifications.WindowLogMessageRequest;
import com.github.cyvotia.lang.agent.rpc.JsonRpcRequestListener;
import com.github.cyvotia.util.ApplicationUtil;
import com.intellij.notification.Notification;
import com.intellij.notification.NotificationAction;
import com.intellij.notification.NotificationType;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.Messages;
import com.intellij.openapi.wm.ToolWindow;
import com.intellij.openapi.wm.ToolWindowManager;

import it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import javax.swing.Icon;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.concurrency.AsyncPromise;
import org.jetbrains.concurrency.Promise;
import org.jetbrains.concurrency.Promises;

public class ShowMessageRequestHandler implements JsonRpcRequestListener<WindowLogMessageRequest, MessageActionItem> {

  private static final String SHOW_MCP_LOG_ACTION = "Show MCP log";
  private static final String SHOW_OK_ACTION = "OK";
  /**
   * Click handler for one chosen action. The notification argument is null when the choice came
   * from a modal dialog, so an implementation that uses it must check for null first.
   */
  @FunctionalInterface
  private interface ActionStrategy {
    void execute(MessageActionItem actionItem, AsyncPromise<MessageActionItem> promise,
        Notification notification);
  }

  /**
   * The map is keyed by exact action title, so a title that differs in case or spacing falls
   * through to defaultStrategy.
   */
  private static final Map<String, ActionStrategy> actionStrategies = new HashMap<>() {
    {
      put(SHOW_MCP_LOG_ACTION, ShowMessageRequestHandler::handleShowMcpLog);
      put(SHOW_OK_ACTION, ShowMessageRequestHandler::handleShowOKAction);
    }
  };

  private static final ActionStrategy defaultStrategy = ShowMessageRequestHandler::handleDefault;

  // Constants for LSP MessageType
  private static final int LOG_MESSAGE_TYPE = 4;

  // Maps LSP message types to notification types for efficient lookup
  private static final Map<Integer, NotificationType> messageTypeToNotificationType = new Int2ObjectOpenHashMap<>(
      Map.of(1, NotificationType.ERROR,
          2, NotificationType.WARNING,
          3, NotificationType.INFORMATION));
  
  /**
   * Focuses the MCP log tool window only when a project is found and the window exists. The
   * promise is resolved in every case, so the caller gets the clicked item even when nothing could
   * be shown.
   */
  private static void handleShowMcpLog(MessageActionItem actionItem, AsyncPromise<MessageActionItem> promise,
      Notification notification) {
    Project project = ApplicationUtil.findCurrentProject();
    if (project != null) {
      ToolWindowManager toolWindowManager = ToolWindowManager.getInstance(project);
      ToolWindow toolWindow = toolWindowManager.getToolWindow("GitHub Copilot MCP Log");
      if (toolWindow != null) {
        toolWindow.activate(null); // Open and focus the MCP log tool window
      }
    }
    promise.setResult(actionItem); // Set result with the clicked action
  }

  private static void handleDefault(MessageActionItem actionItem, AsyncPromise<MessageActionItem> promise,
      Notification notification) {
    promise.setResult(actionItem); // Return the clicked action
  }

  /**
   * The result is set before expire() because expiring runs the whenExpired handler, which cancels
   * this same promise.
   */
  private static void handleShowOKAction(MessageActionItem actionItem, AsyncPromise<MessageActionItem> promise,
      Notification notification) {
    promise.setResult(actionItem);
    if (notification != null) {
      notification.expire(); // Close the notification immediately when "OK" is clicked
    }
  }

  /**
   * Returns a consumer that adds one notification button per action item, labelled with the item's
   * title. The strategy is chosen when the button is added, and a click runs it with the shared
   * promise and notification. All buttons of one notification share that single promise.
   */
  private static @NotNull Consumer<MessageActionItem> addAction(
      AsyncPromise<MessageActionItem> promise,
      Notification notification) {
    return actionItem -> {
      ActionStrategy strategy = actionStrategies.getOrDefault( // Handle specific actions
          actionItem.getTitle(),
          defaultStrategy); // Fallback for unknown actions
      notification.addAction(NotificationAction.createSimple(
          actionItem.getTitle(),
          () -> strategy.execute(actionItem, promise, notification)));
    };
  }

  /**
   * Maps LSP message types 1–3 to error, warning and information. Any other value, such as 0,
   * falls back to information.
   */
  private static NotificationType determineType(WindowLogMessageRequest request) {
    return messageTypeToNotificationType.getOrDefault(request.getMessageType(), NotificationType.INFORMATION);
  }


  /**
   * Type 4 is a log message: it is answered at once with a resolved promise and shown nowhere.
   * getModal() is boxed, so a null value counts as non-modal.
   */
  @Override
  public @NotNull Promise<MessageActionItem> handleMessage(@NotNull WindowLogMessageRequest request) {
    if (request.getMessageType() == LOG_MESSAGE_TYPE) {
      return Promises.resolvedPromise();
    }

    // Handle modal messages differently
    if (Boolean.TRUE.equals(request.getModal())) {
      return handleModalMessage(request);
    }

    // Handle non-modal messages as notifications
    return handleNotificationMessage(request);
  }

  /**
   * Uses the same type mapping as determineType but returns a dialog icon. Unknown types get the
   * information icon.
   */
  @NotNull
  private static Icon getMessageIcon(int messageType) {
    return switch (messageType) {
      case 1 -> Messages.getErrorIcon();
      case 2 -> Messages.getWarningIcon();
      case 3 -> Messages.getInformationIcon();
      default -> Messages.getInformationIcon();
    };
  }

  /**
   * invokeAndWait blocks the caller until the dialog closes on the UI thread. Because of that, the
   * promise is already settled on both branches before it is returned.
   */
  @NotNull
  private Promise<MessageActionItem> handleModalMessage(@NotNull WindowLogMessageRequest request) {
    AsyncPromise<MessageActionItem> promise = new AsyncPromise<>();
    List<MessageActionItem> actions = request.getActions();

    if (actions == null || actions.isEmpty()) {
      // Simple modal message without actions
      ApplicationManager.getApplication().invokeAndWait(() -> {
        Messages.showMessageDialog(
            ApplicationUtil.findCurrentProject(),
            request.getMessage(),
            "GitHub Copilot",
            getMessageIcon(request.getMessageType()));
      });
      promise.setResult(null);
    } else {
      // Modal message with action buttons (Yes/No/Cancel style)
      String[] actionTitles = actions.stream()
          .map(MessageActionItem::getTitle)
          .toArray(String[]::new);

      // A one-element array lets the lambda running on the UI thread write the chosen button index
      // back to this thread. The starting value -1 means no choice.
      int[] result = new int[] { -1 };

      ApplicationManager.getApplication().invokeAndWait(() -> {
        // Buttons appear in the order of actions, and button 0 is the default, so the returned
        // index maps straight into actions. For actions [Yes, No], clicking No returns 1 and
        // selects the No item.
        result[0] = Messages.showDialog(
            ApplicationUtil.findCurrentProject(),
            request.getMessage(),
            "GitHub Copilot",
            actionTitles,
            0,
            getMessageIcon(request.getMessageType()));
      });

      // Any index outside actions, such as a negative one, resolves the promise with null instead
      // of an item.
      if (result[0] >= 0 && result[0] < actions.size()) {
        MessageActionItem selectedAction = actions.get(result[0]);
        ActionStrategy strategy = actionStrategies.getOrDefault(selectedAction.getTitle(), defaultStrategy);
        // No notification exists on the modal path, hence null; handleShowOKAction checks for it.
        strategy.execute(selectedAction, promise, null);
      } else {
        promise.setResult(null);
      }
    }

    return promise;
  }

  @NotNull
  private Promise<MessageActionItem> handleNotificationMessage(@NotNull WindowLogMessageRequest request) {
    Notification notification = CopilotNotifications.createFullContentNotification(
        CopilotBundle.get("requestsDisabledNotification.title"),
        request.getMessage(),
        determineType(request),
        true);

    AsyncPromise<MessageActionItem> promise = new AsyncPromise<>();

    // For failed MCP server initialization messages without actions, provide Show MCP log option
    List<MessageActionItem> actions = request.getActions();
    // A failure message of this form that comes with no actions gets one synthetic "Show MCP log"
    // button. Requests that carry their own actions keep them unchanged.
    if (request.getMessage().startsWith("Failed to initialize MCP server") && (actions == null || actions.isEmpty())) {
      MessageActionItem mcpLogAction = new MessageActionItem();
      mcpLogAction.setTitle(SHOW_MCP_LOG_ACTION);
      actions = List.of(mcpLogAction);
    }

    // With no buttons, nothing could settle the promise later, so it is resolved with null at
    // once.
    if (actions != null && !actions.isEmpty()) {
      actions.forEach(addAction(promise, notification));
    } else {
      promise.setResult(null);
    }

    // Closing or expiring the notification without a click cancels the promise, so it is not left
    // pending.
    notification.whenExpired(() -> { // Add expiration handler to cancel the promise
      promise.cancel();
    });

    notification.notify(ApplicationUtil.findCurrentProject());
    return promise;
  }

  @Override
  public Class<WindowLogMessageRequest> getRequestType() {
    return WindowLogMessageRequest.class;
  }

  @Override
  public Class<MessageActionItem> getResponseType() {
    return MessageActionItem.class;
  }
}
