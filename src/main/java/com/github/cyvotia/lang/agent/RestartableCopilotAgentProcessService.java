/*
 * Keeps one replaceable agent process delegate and forwards every command, response, notification
 * and isRunning check to whichever delegate is current. Every read and replacement of the delegate
 * happens under one lock. When a BaseDelegateImplementation reports a restart exception, it
 * increments the shared restartAttempts counter and calls forceRestart. That shuts the old
 * delegate down and builds a new one, or installs an UnavailableAgentProcessService once the limit
 * is reached; completed traffic on a live delegate resets the counter. Listeners are wrapped so
 * that those bound to a replaced delegate stop acting, and externally added request listeners are
 * registered again on each new delegate.
 */
package com.github.cyvotia.lang.agent;

import com.github.cyvotia.chat.conversation.agent.rpc.notification.ConversationPreconditionsNotificationListener;
import com.github.cyvotia.common.CopilotMessageListener;
import com.github.cyvotia.fetch.FetchCancelHandler;
import com.github.cyvotia.fetch.FetchDisconnectAllHandler;
import com.github.cyvotia.fetch.FetchRequestHandler;
import com.github.cyvotia.github.codingAgent.lsp.LspCodingAgentRequestListener;
import com.github.cyvotia.lang.agent.rpc.JsonRpcClientResponse;
import com.github.cyvotia.lang.agent.rpc.JsonRpcCommand;
import com.github.cyvotia.lang.agent.rpc.JsonRpcNotification;
import com.github.cyvotia.lang.agent.rpc.JsonRpcNotificationListener;
import com.github.cyvotia.lang.agent.rpc.JsonRpcRequestListener;
import com.github.cyvotia.mcp.agent.lsp.LspDynamicOAuthRequestListener;
import com.github.cyvotia.mcp.agent.lsp.LspElicitationRequestListener;
import com.github.cyvotia.mcp.agent.lsp.LspGetToolsNotificationListener;
import com.github.cyvotia.mcp.agent.lsp.LspRuntimeLogsNotificationListener;
import com.github.cyvotia.mcp.service.McpSamplingConfigReadListener;
import com.github.cyvotia.status.CopilotStatus;
import com.github.cyvotia.status.CopilotStatusService;
import com.github.cyvotia.telemetry.ErrorReportService;
import com.github.cyvotia.telemetry.TelemetryService;
import com.github.cyvotia.util.LoggerUtil;
import com.google.gson.JsonElement;
import com.intellij.execution.ExecutionException;
import com.intellij.openapi.Disposable;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.diagnostic.Attachment;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.util.concurrency.annotations.RequiresBackgroundThread;
import com.intellij.util.messages.MessageBus;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jetbrains.annotations.TestOnly;
import org.jetbrains.concurrency.CancellablePromise;
import org.jetbrains.concurrency.Promise;

/**
 * A {@link CopilotAgentProcessService} implementation which handles restarting of the agent when it exits unexpectedly.
 */
public class RestartableCopilotAgentProcessService implements CopilotAgentProcessService, Disposable {
  private static final Logger LOG = Logger.getInstance(RestartableCopilotAgentProcessService.class);

  /**
   * Counts consecutive restarts. It is incremented before each forced restart and reset to 0 by
   * afterCommand or afterNotification of a delegate that is not shut down. It is compared with
   * MAX_RESTART_ATTEMPTS to decide whether another process is started.
   */
  protected final @NotNull AtomicInteger restartAttempts = new AtomicInteger();

  /**
   * Monitor for delegate; the constructor, dispose, forceRestart and getDelegate all take it, and
   * setNewDelegateLocked runs inside forceRestart's hold.
   */
  private final Object lock = new Object();
  /**
   * Never null: falls back to an UnavailableAgentProcessService when construction fails, after
   * dispose, or when a restart cannot produce a running agent.
   */
  private @NotNull CopilotAgentProcessServiceEx delegate;

  /**
   * The request listeners added from outside, by method; each new delegate gets them too.
   */
  private final Map<String, JsonRpcRequestListener<?, ?>> requestListeners = new ConcurrentHashMap<>();

  /**
   * The first agent is built with a restart count of 0. If it fails, the constructor does not
   * throw: the error is reported and the service stays usable but unavailable.
   */
  public RestartableCopilotAgentProcessService() {
    // Held as on a restart, so the first notifications wait until the delegate is stored.
    synchronized (lock) {
      try {
        this.delegate = createInitializedDelegate(0);
      } catch (Exception e) {
        this.delegate = new UnavailableAgentProcessService("error in constructor");
        ErrorReportService.getInstance().reportException(e, Collections.emptyMap(), 0);
      }
    }
  }

  /**
   * Runs on a pooled thread after each replacement, with the count that was read before the
   * replacement. Below the limit it publishes onAgentProcessRestart. Exactly at the limit it
   * warns, sends telemetry and sets AgentBroken; above the limit it only logs at debug level. For
   * example, if the limit were 3, counts 1 and 2 announce a restart, 3 marks the agent broken, and
   * 4 only logs.
   */
  @RequiresBackgroundThread
  private static void sendRestartNotifications(int attempts) {
    if (attempts < CopilotAgentCommandLine.MAX_RESTART_ATTEMPTS) {
      // notify that the agent was successfully restarted:
      MessageBus bus = ApplicationManager.getApplication().getMessageBus();
      bus.syncPublisher(CopilotAgentProcessStatusListener.TOPIC).onAgentProcessRestart();
    } else if (attempts == CopilotAgentCommandLine.MAX_RESTART_ATTEMPTS) {
      LOG.warn("too many restart attempts");
      TelemetryService
          .getInstance()
          .track("editor.intellij.tooManyAgentRestarts",
              Map.of("maxAttempts", String.valueOf(CopilotAgentCommandLine.MAX_RESTART_ATTEMPTS))
          );
      CopilotStatusService.notifyApplication(CopilotStatus.AgentBroken);
    } else {
      LOG.debug("too many restart attempts");
    }
  }

  @Override
  public boolean isRunning() {
    return getDelegate().isRunning();
  }

  @Override
  @NotNull
  public <T> CancellablePromise<T> executeCommand(@NotNull JsonRpcCommand<T> command) {
    return getDelegate().executeCommand(command);
  }

  @Override
  public void executeResponse(@NotNull JsonRpcClientResponse response) {
    getDelegate().executeResponse(response);
  }

  @Override
  public void executeNotification(@NotNull JsonRpcNotification notification) {
    getDelegate().executeNotification(notification);
  }

  @Override
  public void addNotificationListener(
      @NotNull Disposable parentDisposable,
      @NotNull JsonRpcNotificationListener listener
  ) {
    // The wrapper is tied to the delegate that is current at this moment. Once that delegate is
    // replaced, the listener declines every message, and unlike request listeners it is not added
    // to later delegates.
    final CopilotAgentProcessServiceEx currentDelegate = getDelegate();
    final BoundJsonRpcNotificationListener boundWrapper = new BoundJsonRpcNotificationListener(currentDelegate,
        listener);
    currentDelegate.addNotificationListener(parentDisposable, boundWrapper);
  }

  @Override
  public <I, O> void addRequestListener(@NotNull String lspCommand, @NotNull JsonRpcRequestListener<I, O> listener) {
    // Remembered by method so setNewDelegateLocked can register it on each new delegate; a later
    // listener for the same lspCommand replaces the stored one for those future delegates.
    requestListeners.put(lspCommand, listener);
    addRequestListener(getDelegate(), lspCommand, listener);
  }

  /**
   * Registers a wrapper that captures currentDelegate, so a request arriving after that delegate
   * has been replaced throws "Agent is shutting down" instead of reaching the listener. The
   * request and response types pass straight through from the wrapped listener.
   */
  private <I, O> void addRequestListener(
      @NotNull CopilotAgentProcessServiceEx currentDelegate,
      @NotNull String lspCommand,
      @NotNull JsonRpcRequestListener<I, O> listener
  ) {
    final JsonRpcRequestListener<I, O> boundWrapper = new JsonRpcRequestListener<>() {

      @Override
      public @NotNull Promise<O> handleMessage(@NotNull I request) {
        if (currentDelegate != getDelegate()) {
          throw new RuntimeException("Agent is shutting down");
        }
        return listener.handleMessage(request);
      }

      @Override
      public Class<I> getRequestType() {
        return listener.getRequestType();
      }

      @Override
      public Class<O> getResponseType() {
        return listener.getResponseType();
      }
    };
    currentDelegate.addRequestListener(lspCommand, boundWrapper);
  }

  @Override
  public void dispose() {
    // The finally installs an unavailable delegate even if shutdown throws, so calls made after
    // dispose never reach the old process.
    synchronized (lock) {
      try {
        this.delegate.shutdown();
      } finally {
        this.delegate = new UnavailableAgentProcessService("disposed");
      }
    }
  }

  /**
   * The forwarding methods and both wrapper kinds read the delegate here, so they wait while a
   * restart or dispose holds the lock and then see the replacement.
   */
  @TestOnly
  protected @NotNull CopilotAgentProcessServiceEx getDelegate() {
    synchronized (lock) {
      return delegate;
    }
  }

  /**
   * Called from onRestartException after the counter was incremented; the lock is reentrant, and
   * the finally makes sure a replacement is installed even when shutting down the dead delegate
   * throws.
   */
  protected void forceRestart() {
    synchronized (lock) {
      try {
        this.delegate.shutdown();
      } finally {
        setNewDelegateLocked();
      }
    }
  }

  /**
   * The restart count is passed to the new process implementation; any exception from starting or
   * initializing propagates, and the caller then installs an unavailable delegate.
   */
  protected @NotNull CopilotAgentProcessServiceEx createInitializedDelegate(int restartAttempts) throws Exception {
    final BaseDelegateImplementation delegate = new BaseDelegateImplementation(restartAttempts);
    initializeDelegate(delegate);
    return delegate;
  }

  /**
   * Wires the built-in listeners into a fresh delegate. The notification listeners are each
   * wrapped with BoundJsonRpcNotificationListener on this delegate and handed to initialize
   * together, so they go quiet once the delegate is replaced. The request handlers are added
   * directly after initialize returns.
   */
  protected void initializeDelegate(BaseDelegateImplementation delegate) {
    // register notification listeners:
    final BoundJsonRpcNotificationListener wrappedStatusListener = new BoundJsonRpcNotificationListener(
        delegate, new StatusChangeNotificationListener()
    );
    final BoundJsonRpcNotificationListener wrappedFeatureFlagsListener = new BoundJsonRpcNotificationListener(
        delegate, new FeatureFlagsChangeNotificationListener()
    );
    final BoundJsonRpcNotificationListener wrappedLogListener = new BoundJsonRpcNotificationListener(
        delegate, new LogMessageNotificationListener()
    );
    final BoundJsonRpcNotificationListener wrappedPreconditionsListener = new BoundJsonRpcNotificationListener(
        delegate, new ConversationPreconditionsNotificationListener()
    );
    final BoundJsonRpcNotificationListener wrappedRuntimeLogsListener = new BoundJsonRpcNotificationListener(
        delegate, new LspRuntimeLogsNotificationListener()
    );
    final BoundJsonRpcNotificationListener wrappedGetToolsListener = new BoundJsonRpcNotificationListener(
        delegate, new LspGetToolsNotificationListener()
    );
    final BoundJsonRpcNotificationListener wrappedPolicyChangedListener = new BoundJsonRpcNotificationListener(
        delegate, new PolicyChangedNotificationListener()
    );

    delegate.initialize(List.of(
        wrappedStatusListener,
        wrappedFeatureFlagsListener,
        wrappedLogListener,
        wrappedPreconditionsListener,
        wrappedRuntimeLogsListener,
        wrappedGetToolsListener,
        wrappedPolicyChangedListener
    ));

    // register request listeners:
    delegate.addRequestListener("window/showMessageRequest", new ShowMessageRequestHandler());
    delegate.addRequestListener("copilot/fetch", new FetchRequestHandler());
    delegate.addRequestListener("copilot/fetchCancel", new FetchCancelHandler());
    delegate.addRequestListener("copilot/fetchDisconnectAll", new FetchDisconnectAllHandler());
    delegate.addRequestListener("copilot/dynamicOAuth", new LspDynamicOAuthRequestListener());
    delegate.addRequestListener("copilot/showPanelMessageRequest", new CopilotMessageListener());
    delegate.addRequestListener("copilot/mcpElicitation", new LspElicitationRequestListener());
    delegate.addRequestListener("copilot/codingAgentMessage", new LspCodingAgentRequestListener());
    delegate.addRequestListener("copilot/readMcpSamplingConfig", new McpSamplingConfigReadListener());
  }

  /**
   * Must run with lock held. It reads the count once: at or above MAX_RESTART_ATTEMPTS it installs
   * an unavailable delegate without starting a process. Otherwise it starts one and re-registers
   * every stored external request listener, falling back to unavailable on any exception. The
   * finally always queues sendRestartNotifications with that same count, so notifying happens
   * outside the lock and on another thread.
   */
  private void setNewDelegateLocked() {
    final int attempts = restartAttempts.get();
    try {
      if (attempts >= CopilotAgentCommandLine.MAX_RESTART_ATTEMPTS) {
        this.delegate = new UnavailableAgentProcessService("too many restarts");
      } else {
        try {
          this.delegate = createInitializedDelegate(attempts);
          requestListeners.forEach((command, listener) -> addRequestListener(this.delegate, command, listener));
        } catch (Exception e) {
          LoggerUtil.errorAndSecureTelemetry(LOG, "error initializing agent", e);
          this.delegate = new UnavailableAgentProcessService("exception");
        }
      }
    } finally {
      // queue notification:
      ApplicationManager
          .getApplication()
          .executeOnPooledThread(() -> {
            sendRestartNotifications(attempts);
          });
    }
  }

  /**
   * Process implementation whose hooks drive the enclosing service's restart counter: completed
   * traffic clears it, and a restart exception increments it and triggers forceRestart. The
   * isShutdown checks stop a delegate that has already been shut down from resetting the counter
   * or starting another restart.
   */
  protected class BaseDelegateImplementation extends CopilotAgentProcessServiceImpl {

    public BaseDelegateImplementation(int restartAttempts) throws ExecutionException {
      super(restartAttempts);
    }

    @Override
    void beforeCommand(@NotNull JsonRpcCommand<?> command) {
    }

    @Override
    void afterCommand(@NotNull JsonRpcCommand<?> command) {
      if (isShutdown()) {
        return;
      }
      restartAttempts.set(0);
    }

    @Override
    void beforeNotification(@NotNull JsonRpcNotification notification) {
    }

    @Override
    void afterNotification(@NotNull JsonRpcNotification notification) {
      if (isShutdown()) {
        return;
      }
      restartAttempts.set(0);
    }

    @Override
    void beforeResponse(@NotNull JsonRpcClientResponse response) {
    }

    @Override
    void onRestartException(
        @NotNull Exception exception,
        @NotNull String commandName,
        @NotNull String recentOutput,
        @Nullable Integer exitCode
    ) {
      if (isShutdown()) {
        return;
      }
      // Incremented first so that setNewDelegateLocked sees the new count. For example, a third
      // consecutive crash reads 3, and if that equals MAX_RESTART_ATTEMPTS, an unavailable
      // delegate is installed and the agent is marked broken.
      restartAttempts.incrementAndGet();
      try {
        forceRestart();
      } finally {
        // Logged in the finally so the crash is reported even when the restart itself throws; the
        // agent's recent output is attached as agent-output.txt.
        final Attachment[] attachments = { new Attachment("agent-output.txt", recentOutput) };
        LoggerUtil.errorAndSecureTelemetry(
            LOG,
            "Copilot Agent terminated unexpectedly. Exit code: " + exitCode,
            new RuntimeException("Copilot Agent terminated unexpectedly. Exit code: " + exitCode, exception),
            attachments
        );
      }
    }
  }

  /**
   * Binds a notification listener to one delegate and checks on every message, by identity,
   * whether that delegate is still current. Messages that arrive through a replaced or disposed
   * delegate are logged at debug level and declined with false.
   */
  private class BoundJsonRpcNotificationListener implements JsonRpcNotificationListener {

    private final CopilotAgentProcessService associatedService;
    private final JsonRpcNotificationListener delegate;

    private BoundJsonRpcNotificationListener(
        @NotNull CopilotAgentProcessService associatedService,
        @NotNull JsonRpcNotificationListener delegate
    ) {
      this.delegate = delegate;
      this.associatedService = associatedService;
    }

    @Override
    public boolean handleMessage(@NotNull String name, @NotNull JsonElement message) {
      if (associatedService != getDelegate()) {
        LOG.debug("JSON-RPC listener called for shutdown agent: " + name + ", message: " + message);
        return false;
      }
      return delegate.handleMessage(name, message);
    }
  }
}
