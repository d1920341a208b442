/*
 * Runs one language server process and exchanges JSON-RPC messages with it over the process's
 * standard input and output. Each outgoing request is registered under a fresh id before it is
 * written, and the dispatcher thread later settles the matching promise. All writes share one lock
 * so messages never interleave. An initialization state, guarded by its own lock, holds requests
 * and notifications in a queue until the handshake answer arrives, then sends or fails them in
 * order. Shutdown and unexpected termination both reject pending and queued work; only unexpected
 * termination calls the owner's restart hook.
 */
package com.github.cyvotia.lang.agent;

import com.github.cyvotia.CopilotPlugin;
import com.github.cyvotia.lang.agent.commands.CancelRequestNotification;
import com.github.cyvotia.lang.agent.commands.ExitCommand;
import com.github.cyvotia.lang.agent.commands.InitializedCommand;
import com.github.cyvotia.lang.agent.commands.ShutdownCommand;
import com.github.cyvotia.lang.agent.lsp.AgentWorkspaceFolders;
import com.github.cyvotia.lang.agent.lsp.ClientCapabilities;
import com.github.cyvotia.lang.agent.lsp.CopilotCapabilities;
import com.github.cyvotia.lang.agent.lsp.InitializeCommand;
import com.github.cyvotia.lang.agent.lsp.InitializeResult;
import com.github.cyvotia.lang.agent.lsp.TextDocumentClientCapabilities;
import com.github.cyvotia.lang.agent.lsp.WorkspaceCapabilities;
import com.github.cyvotia.lang.agent.lsp.WorkspaceFolder;
import com.github.cyvotia.lang.agent.lsp.textDocument.TextDocumentSyncClientCapabilities;
import com.github.cyvotia.lang.agent.rpc.JsonRPC;
import com.github.cyvotia.lang.agent.rpc.JsonRpcClientResponse;
import com.github.cyvotia.lang.agent.rpc.JsonRpcCommand;
import com.github.cyvotia.lang.agent.rpc.JsonRpcError;
import com.github.cyvotia.lang.agent.rpc.JsonRpcErrorException;
import com.github.cyvotia.lang.agent.rpc.JsonRpcMessageHandler;
import com.github.cyvotia.lang.agent.rpc.JsonRpcNotification;
import com.github.cyvotia.lang.agent.rpc.JsonRpcNotificationListener;
import com.github.cyvotia.lang.agent.rpc.JsonRpcRequestListener;
import com.github.cyvotia.lang.agent.vscodeRpc.AgentProcessHandler;
import com.github.cyvotia.lang.agent.vscodeRpc.VSCodeJsonRpc;
import com.github.cyvotia.settings.CopilotApplicationSettings;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.intellij.execution.ExecutionException;
import com.intellij.execution.configurations.GeneralCommandLine;
import com.intellij.execution.process.ProcessAdapter;
import com.intellij.execution.process.ProcessEvent;
import com.intellij.openapi.Disposable;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.project.ProjectManager;
import com.intellij.openapi.util.Disposer;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jetbrains.concurrency.AsyncPromise;
import org.jetbrains.concurrency.CancellablePromise;
import org.jetbrains.concurrency.Promise;
import org.jetbrains.concurrency.Promises;

/**
 * One language server process spoken to with JSON-RPC over its stdin/stdout.
 *
 * <ul>
 *   <li>Requests get increasing integer ids; their promises are completed when the matching
 *   response arrives. Cancelling a promise sends {@code $/cancelRequest}.</li>
 *   <li>Responses and server notifications are handled on one ordered dispatch thread, so a
 *   turn's progress notifications reach their listeners before the turn's response resolves.</li>
 *   <li>Server requests run on pooled threads; the listener's promise becomes the response.</li>
 *   <li>{@link #initialize} sends {@code initialize}; everything sent before its answer is queued
 *   and goes out after {@code initialized}, in order.</li>
 *   <li>When the process ends without {@link #shutdown()}, pending requests fail and
 *   {@link #onRestartException} lets the owner start a replacement.</li>
 * </ul>
 */
public abstract class CopilotAgentProcessServiceImpl implements CopilotAgentProcessServiceEx, JsonRpcMessageHandler {
  private static final Logger LOG = Logger.getInstance(CopilotAgentProcessServiceImpl.class);

  /**
   * Bounds for the orderly shutdown: one second for the shutdown answer, then one second for the
   * process to exit before it is destroyed.
   */
  private static final int SHUTDOWN_TIMEOUT_MILLIS = 1_000;
  private static final int EXIT_TIMEOUT_MILLIS = 1_000;

  /**
   * Number of consecutive crashes before this process was started; it selects the command line.
   * Private, so the owner's own restartAttempts counter is not shadowed in subclasses.
   */
  private final int restartCount;

  /**
   * Created with this instance as its message handler, so parsed output arrives in
   * handleJsonMessage.
   */
  private final @NotNull AgentProcessHandler processHandler;
  /**
   * Ids start at 1 and only increase, so a late response cannot be matched to a newer request.
   */
  private final AtomicInteger nextRequestId = new AtomicInteger(1);
  /**
   * Requests awaiting a response, keyed by id; whichever of response, send failure, cancellation,
   * shutdown or termination removes the entry first is the one that settles the promise.
   */
  private final Map<Integer, PendingRequest> pendingRequests = new ConcurrentHashMap<>();
  /**
   * Copy-on-write so the dispatcher can iterate while listeners are added or disposed from other
   * threads.
   */
  private final List<JsonRpcNotificationListener> notificationListeners = new CopyOnWriteArrayList<>();
  /**
   * One handler per method name; registering the same method again replaces the earlier handler.
   */
  private final Map<String, JsonRpcRequestListener<?, ?>> requestListeners = new ConcurrentHashMap<>();
  /**
   * A single thread, so responses and notifications are handled strictly in arrival order.
   */
  private final ExecutorService dispatcher;

  /**
   * Serializes every write and flush on the process input so two messages never interleave on the
   * stream.
   */
  private final Object writeLock = new Object();
  /**
   * Guards the initialization status and the queue together, so a message cannot be queued after
   * the queue was drained.
   */
  private final Object initLock = new Object();
  /**
   * Only read or changed while holding initLock.
   */
  private final List<QueuedMessage> queuedUntilInitialized = new ArrayList<>();
  /**
   * Volatile so isRunning and shutdown can read it without taking initLock.
   */
  private volatile @NotNull InitializationStatus initializationStatus = InitializationStatus.NOT_INITIALIZED;
  private volatile @Nullable Throwable initializationError;
  private volatile @Nullable InitializeResult initializeResult;

  /**
   * started makes startNotify run once, shutdown makes shutdown() run once, and terminationHandled
   * makes the termination handling run once.
   */
  private final AtomicBoolean started = new AtomicBoolean();
  private final AtomicBoolean shutdown = new AtomicBoolean();
  private final AtomicBoolean terminationHandled = new AtomicBoolean();
  /**
   * Name of the last request written, handed to the owner on a crash; it stays empty until the
   * first request.
   */
  private volatile @NotNull String lastCommandName = "";

  /**
   * The process is only configured here; startNotify or initialize starts it. An
   * IllegalStateException from building the command line becomes the checked ExecutionException.
   */
  protected CopilotAgentProcessServiceImpl(int restartAttempts) throws ExecutionException {
    this.restartCount = restartAttempts;
    final GeneralCommandLine commandLine;
    try {
      commandLine = CopilotAgentCommandLine.createAgentCommandLine(isDebugMode(), restartAttempts);
    } catch (IllegalStateException e) {
      throw new ExecutionException(e.getMessage(), e);
    }
    LOG.info("Starting language server: " + commandLine.getCommandLineString());
    this.processHandler = new AgentProcessHandler(commandLine, this);
    // The listener is attached before the process is started, so its termination cannot be missed.
    this.processHandler.addProcessListener(new ProcessAdapter() {
      @Override
      public void processTerminated(@NotNull ProcessEvent event) {
        onProcessTerminated(event.getExitCode());
      }
    });
    // A daemon thread, so a dispatcher that is never shut down does not keep the JVM alive.
    this.dispatcher = Executors.newSingleThreadExecutor(runnable -> {
      Thread thread = new Thread(runnable, "Copilot language server dispatcher");
      thread.setDaemon(true);
      return thread;
    });
  }

  // hooks for the owner; all run on the thread that sends or receives the message

  abstract void beforeCommand(@NotNull JsonRpcCommand<?> command);

  /**
   * Called when a command's response arrived, which shows the process is alive.
   */
  abstract void afterCommand(@NotNull JsonRpcCommand<?> command);

  abstract void beforeNotification(@NotNull JsonRpcNotification notification);

  abstract void afterNotification(@NotNull JsonRpcNotification notification);

  /**
   * Runs only when the process is still up, just before a response to a server request is written.
   */
  abstract void beforeResponse(@NotNull JsonRpcClientResponse response);

  /**
   * Called once when the process ended without {@link #shutdown()}.
   */
  abstract void onRestartException(
      @NotNull Exception exception,
      @NotNull String commandName,
      @NotNull String recentOutput,
      @Nullable Integer exitCode
  );

  // lifecycle

  @Override
  public void startNotify() {
    // Only the first call starts reading; later calls do nothing.
    if (started.compareAndSet(false, true)) {
      processHandler.startNotify();
    }
  }

  @Override
  public void initialize(@NotNull Collection<JsonRpcNotificationListener> listeners) {
    // Listeners are added on every call, before the process is started, so early notifications
    // reach them; calling twice with the same listeners adds them twice.
    notificationListeners.addAll(listeners);
    startNotify();
    synchronized (initLock) {
      // Only the first call runs the handshake; later calls just add listeners.
      if (initializationStatus != InitializationStatus.NOT_INITIALIZED) {
        return;
      }
      initializationStatus = InitializationStatus.INITIALIZING;
    }

    final InitializeCommand command = createInitializeCommand();
    // The initialize request bypasses whenInitialized, which would otherwise queue it behind its
    // own answer forever.
    final RequestPromise<InitializeResult> promise = registerRequest(command);
    promise
        .onSuccess(result -> {
          initializeResult = result;
          LOG.info("Language server initialized");
          // initialized is written directly, ahead of everything queued, before
          // completeInitialization drains the queue.
          sendNotificationNow(new InitializedCommand());
          completeInitialization(null);
        })
        .onError(error -> {
          LOG.warn("Language server initialization failed", error);
          completeInitialization(error);
        });
    // Written immediately, whatever the initialization state.
    sendRequest(promise.id, command, promise);
  }

  @Override
  public boolean isRunning() {
    // A handshake still in progress counts as running; only a failed one, a dead process, shutdown
    // or not having started count as not running.
    return started.get() && !shutdown.get() && !processHandler.isProcessTerminated()
        && initializationStatus != InitializationStatus.INITIALIZE_FAILED;
  }

  @Override
  public boolean isShutdown() {
    return shutdown.get();
  }

  /**
   * Returns the crash count passed to the constructor; it does not change during this process's
   * life.
   */
  public int getRestartCount() {
    return restartCount;
  }

  @Nullable
  public InitializeResult getInitializeResult() {
    return initializeResult;
  }

  @Override
  public void shutdown() {
    // A second call returns at once.
    if (!shutdown.compareAndSet(false, true)) {
      return;
    }
    try {
      // The shutdown request and exit notification go only to a live process that completed the
      // handshake; any other process is simply destroyed in the finally block.
      if (started.get() && !processHandler.isProcessTerminated()
          && initializationStatus == InitializationStatus.INITIALIZED) {
        final ShutdownCommand command = new ShutdownCommand();
        final RequestPromise<String> promise = registerRequest(command);
        // Sent directly, because executeCommand rejects everything once the shutdown flag is set.
        sendRequest(promise.id, command, promise);
        try {
          // Having no answer within the timeout is tolerated; exit is sent regardless.
          promise.blockingGet(SHUTDOWN_TIMEOUT_MILLIS);
        } catch (Exception e) {
          LOG.debug("No answer to shutdown request", e);
        }
        sendNotificationNow(new ExitCommand());
        processHandler.waitFor(EXIT_TIMEOUT_MILLIS);
      }
    } finally {
      // Runs even if the orderly steps throw, so the process, pending promises, queued messages
      // and the dispatcher are released on every path.
      if (!processHandler.isProcessTerminated()) {
        processHandler.destroyProcess();
      }
      failPendingRequests(new CancellationException("Language server was shut down"));
      failQueuedMessages(new CancellationException("Language server was shut down"));
      // Afterwards dispatch attempts are rejected and their messages are dropped.
      dispatcher.shutdown();
    }
  }

  @Override
  public void flush() {
    // Takes the write lock so a flush cannot split a message that is being written.
    synchronized (writeLock) {
      try {
        processHandler.getProcessInput().flush();
      } catch (IOException e) {
        LOG.debug("Failed to flush language server input", e);
      }
    }
  }

  // outgoing messages

  @Override
  public @NotNull <T> CancellablePromise<T> executeCommand(@NotNull JsonRpcCommand<T> command) {
    if (shutdown.get()) {
      // After shutdown, nothing is registered and the caller gets an already rejected promise.
      return Promises.rejectedCancellablePromise("Language server was shut down");
    }
    // Registering before queueing reserves the id and lets termination or shutdown reject the
    // request even while it waits in the queue.
    final RequestPromise<T> promise = registerRequest(command);
    whenInitialized(
        () -> sendRequest(promise.id, command, promise),
        error -> {
          // Handshake failed: the request is unregistered and rejected with the handshake error.
          pendingRequests.remove(promise.id);
          promise.setError(error);
        });
    return promise;
  }

  @Override
  public void executeNotification(@NotNull JsonRpcNotification notification) {
    if (shutdown.get()) {
      LOG.debug("Language server was shut down, dropping notification " + notification.getCommandName());
      return;
    }
    // A notification has no promise, so after a failed handshake it is dropped with a debug log.
    whenInitialized(() -> sendNotificationNow(notification),
        error -> LOG.debug("Dropping notification " + notification.getCommandName() + ": " + error.getMessage()));
  }

  @Override
  public void executeResponse(@NotNull JsonRpcClientResponse response) {
    // Responses bypass the initialization queue and are written immediately.
    if (shutdown.get() || processHandler.isProcessTerminated()) {
      LOG.debug("Language server is not running, dropping response " + response.getId());
      return;
    }
    beforeResponse(response);
    try {
      synchronized (writeLock) {
        VSCodeJsonRpc.sendResponse(processInput(), response);
      }
    } catch (IOException e) {
      LOG.warn("Failed to send response " + response.getId(), e);
    }
  }

  @Override
  public void addNotificationListener(@NotNull Disposable parentDisposable,
      @NotNull JsonRpcNotificationListener listener) {
    notificationListeners.add(listener);
    Disposer.register(parentDisposable, () -> notificationListeners.remove(listener));
  }

  @Override
  public <I, O> void addRequestListener(@NotNull String method, @NotNull JsonRpcRequestListener<I, O> listener) {
    requestListeners.put(method, listener);
  }

  private <T> RequestPromise<T> registerRequest(@NotNull JsonRpcCommand<T> command) {
    final int id = nextRequestId.getAndIncrement();
    // The cancel callback captures this id, so cancelling the promise removes its entry and tells
    // the server.
    final RequestPromise<T> promise = new RequestPromise<>(id, () -> cancelRequest(id));
    pendingRequests.put(id, new PendingRequest(command, promise));
    return promise;
  }

  private void sendRequest(int id, @NotNull JsonRpcCommand<?> command, @NotNull AsyncPromise<?> promise) {
    // A dead process rejects the request at once rather than leaving it pending.
    if (processHandler.isProcessTerminated()) {
      pendingRequests.remove(id);
      promise.setError(new IllegalStateException("Language server is not running"));
      return;
    }
    beforeCommand(command);
    // Recorded before the write, so a crash during the write still names this command.
    lastCommandName = command.getCommandName();
    try {
      synchronized (writeLock) {
        VSCodeJsonRpc.sendCommand(processInput(), id, command);
      }
    } catch (IOException e) {
      // No response will come after a failed write, so the request is unregistered and rejected.
      pendingRequests.remove(id);
      promise.setError(e);
    }
  }

  /**
   * Writes immediately without going through the queue; used for initialized, exit and the queued
   * sends themselves, and does nothing once the process has ended.
   */
  private void sendNotificationNow(@NotNull JsonRpcNotification notification) {
    if (processHandler.isProcessTerminated()) {
      return;
    }
    beforeNotification(notification);
    try {
      synchronized (writeLock) {
        VSCodeJsonRpc.sendNotification(processInput(), notification);
      }
      // afterNotification runs only when the write succeeded.
      afterNotification(notification);
    } catch (IOException e) {
      LOG.warn("Failed to send notification " + notification.getCommandName(), e);
    }
  }

  private void cancelRequest(int id) {
    // The server is told only if the request was still pending; if its response already removed
    // it, or after shutdown, nothing is sent.
    if (pendingRequests.remove(id) != null && !shutdown.get()) {
      // Goes through executeNotification, so a cancel sent before the handshake is queued like any
      // other message.
      executeNotification(new CancelRequestNotification(id));
    }
  }

  private @NotNull OutputStream processInput() {
    return processHandler.getProcessInput();
  }

  /**
   * Runs send at once when the handshake is done, queues it while it is pending, and calls fail
   * when it failed.
   */
  private void whenInitialized(@NotNull Runnable send, @NotNull Consumer<Throwable> fail) {
    // The decision is made under the lock, but the send or failure runs outside it, so a slow
    // write does not hold up threads that are queueing.
    final Throwable error;
    synchronized (initLock) {
      switch (initializationStatus) {
        case NOT_INITIALIZED, INITIALIZING -> {
          queuedUntilInitialized.add(new QueuedMessage(send, fail));
          return;
        }
        case INITIALIZE_FAILED -> error = initializationError;
        // INITIALIZED: the message is sent right away.
        default -> error = null;
      }
    }
    if (error != null) {
      fail.accept(error);
    } else {
      send.run();
    }
  }

  /**
   * Threads calling whenInitialized during the drain wait on the lock and then see the final
   * status, so their messages go out after all the queued ones.
   */
  private void completeInitialization(@Nullable Throwable error) {
    synchronized (initLock) {
      initializationError = error;
      // Queued messages are sent while the lock is held, so nothing sent later can overtake them.
      for (QueuedMessage message : queuedUntilInitialized) {
        try {
          if (error == null) {
            message.send.run();
          } else {
            // After a failed handshake, every queued request is rejected with the same error and
            // every queued notification is dropped.
            message.fail.accept(error);
          }
        } catch (Exception e) {
          // A message that throws is logged and does not stop the rest of the queue.
          LOG.warn("Failed to send queued message", e);
        }
      }
      queuedUntilInitialized.clear();
      initializationStatus = error == null ? InitializationStatus.INITIALIZED : InitializationStatus.INITIALIZE_FAILED;
    }
  }

  private void failQueuedMessages(@NotNull Throwable error) {
    final List<QueuedMessage> queued;
    synchronized (initLock) {
      // The queue is copied and cleared under the lock; the fail callbacks then run outside it.
      queued = new ArrayList<>(queuedUntilInitialized);
      queuedUntilInitialized.clear();
    }
    for (QueuedMessage message : queued) {
      message.fail.accept(error);
    }
  }

  private void failPendingRequests(@NotNull Throwable error) {
    // Iterates over a snapshot of the ids; remove decides who settles each promise, so a response
    // arriving concurrently and this loop never settle the same one.
    for (Integer id : new ArrayList<>(pendingRequests.keySet())) {
      final PendingRequest pending = pendingRequests.remove(id);
      if (pending != null) {
        pending.promise.setError(error);
      }
    }
  }

  // incoming messages

  /**
   * Called by the output parser on the process reader thread.
   */
  @Override
  public void handleJsonMessage(@NotNull String jsonMessage) {
    final JsonObject message;
    try {
      // Anything that is not a JSON object, such as an array, throws here and is logged as
      // invalid.
      message = JsonRPC.parseMessage(jsonMessage).getAsJsonObject();
    } catch (Exception e) {
      LOG.warn("Invalid JSON-RPC message: " + jsonMessage, e);
      return;
    }

    final JsonElement id = message.get("id");
    final JsonElement method = message.get("method");
    // A message with a method comes from the server, as a request if it has an id and as a
    // notification if not; otherwise a numeric id marks a response to one of this client's
    // requests.
    if (method != null && method.isJsonPrimitive()) {
      final JsonElement params = message.has("params") ? message.get("params") : JsonNull.INSTANCE;
      // An id that is JSON null counts as a notification.
      if (id != null && !id.isJsonNull()) {
        // Server requests run on pooled threads because their handlers block until their promises
        // settle, which would stall the ordered dispatcher.
        ApplicationManager.getApplication().executeOnPooledThread(
            () -> handleServerRequest(id, method.getAsString(), params));
      } else {
        dispatch(() -> handleServerNotification(method.getAsString(), params));
      }
    } else if (id != null && id.isJsonPrimitive() && id.getAsJsonPrimitive().isNumber()) {
      dispatch(() -> handleResponse(id.getAsInt(), message));
    } else {
      LOG.debug("Ignoring JSON-RPC message: " + jsonMessage);
    }
  }

  private void dispatch(@NotNull Runnable task) {
    try {
      // Exceptions are caught inside the task, so a bad message is logged and the next message is
      // still handled.
      dispatcher.execute(() -> {
        try {
          task.run();
        } catch (Throwable e) {
          LOG.warn("Error handling language server message", e);
        }
      });
    } catch (java.util.concurrent.RejectedExecutionException e) {
      LOG.debug("Language server was shut down, dropping message");
    }
  }

  @SuppressWarnings({"unchecked", "rawtypes"})
  private void handleResponse(int id, @NotNull JsonObject message) {
    // Removing the entry claims the request; a response to a request that was cancelled or already
    // failed finds nothing and is ignored.
    final PendingRequest pending = pendingRequests.remove(id);
    if (pending == null) {
      LOG.debug("Response for unknown or cancelled request " + id);
      return;
    }
    final AsyncPromise promise = pending.promise;
    final JsonElement error = message.get("error");
    // A non-null error field takes precedence over any result.
    if (error != null && !error.isJsonNull()) {
      final JsonRpcError rpcError = JsonRPC.parseResponse(error, JsonRpcError.class);
      promise.setError(new JsonRpcErrorException(id, rpcError));
      return;
    }
    final Object result;
    try {
      // The result is parsed into the response type the command declares; a parse failure rejects
      // only this request.
      result = JsonRPC.parseResponse(message.get("result"), pending.command.getResponseType());
    } catch (Exception e) {
      LOG.warn("Failed to parse response of " + pending.command.getCommandName(), e);
      promise.setError(e);
      return;
    }
    // The liveness hook is skipped after shutdown, for example for the answer to the shutdown
    // request itself.
    if (!isShutdown()) {
      afterCommand(pending.command);
    }
    // The promise is settled on the dispatcher thread, after every notification that arrived
    // before this response.
    promise.setResult(result);
  }

  private void handleServerNotification(@NotNull String method, @NotNull JsonElement params) {
    boolean consumed = false;
    for (JsonRpcNotificationListener listener : notificationListeners) {
      try {
        // Every listener sees each notification, and one that throws does not stop the others;
        // consumed only decides the debug log below.
        consumed |= listener.handleMessage(method, params);
      } catch (Exception e) {
        LOG.warn("Notification listener failed for " + method, e);
      }
    }
    if (!consumed && LOG.isDebugEnabled()) {
      LOG.debug("Unhandled notification " + method);
    }
  }

  @SuppressWarnings("unchecked")
  private void handleServerRequest(@NotNull JsonElement id, @NotNull String method, @NotNull JsonElement params) {
    final JsonRpcRequestListener<Object, Object> listener =
        (JsonRpcRequestListener<Object, Object>) requestListeners.get(method);
    if (listener == null) {
      LOG.debug("No handler for server request " + method);
      // An unknown method still gets an answer, a method-not-found error, so the server is not
      // left waiting.
      executeResponse(JsonRpcClientResponse.failure(id, JsonRpcError.METHOD_NOT_FOUND, "Unhandled method " + method));
      return;
    }
    JsonRpcClientResponse response;
    try {
      // The params are parsed into the request type the listener declares.
      final Object request = JsonRPC.parseResponse(params, listener.getRequestType());
      final Promise<Object> promise = listener.handleMessage(request);
      // A rejection is answered below as an error response, so it is handled here (e.g. a fetch that
      // timed out), not left to be reported as unhandled.
      promise.onError(error -> LOG.debug("Server request " + method + " failed", error));
      // This is a pooled thread of its own, so waiting here keeps the response tied to the promise
      // however it settles, cancellation included.
      response = JsonRpcClientResponse.success(id, promise.blockingGet(Integer.MAX_VALUE));
    } catch (CancellationException e) {
      // A cancelled handler is answered as a success with a null result, not as an error.
      response = JsonRpcClientResponse.success(id, null);
    } catch (java.util.concurrent.ExecutionException e) {
      // A rejected promise arrives as ExecutionException; its cause's message becomes the error
      // text, for example "null" when the cause has no message.
      final Throwable cause = e.getCause() != null ? e.getCause() : e;
      response = JsonRpcClientResponse.failure(id, JsonRpcError.INTERNAL_ERROR, String.valueOf(cause.getMessage()));
    } catch (Exception e) {
      LOG.debug("Server request " + method + " failed", e);
      response = JsonRpcClientResponse.failure(id, JsonRpcError.INTERNAL_ERROR, String.valueOf(e.getMessage()));
    }
    // executeResponse drops the answer if the process stopped in the meantime.
    executeResponse(response);
  }

  private void onProcessTerminated(int exitCode) {
    // Only the first termination event is handled.
    if (!terminationHandled.compareAndSet(false, true)) {
      return;
    }
    // Termination after shutdown() was called is expected and is only logged at debug level.
    final boolean expected = isShutdown();
    if (expected) {
      LOG.debug("Language server exited with code " + exitCode);
    } else {
      LOG.warn("Language server terminated unexpectedly with exit code " + exitCode);
    }
    final Exception exception = new IllegalStateException("Language server process terminated, exit code " + exitCode);
    failPendingRequests(exception);
    // An unfinished handshake is marked failed, so later requests are rejected with this error
    // instead of waiting in the queue; a finished handshake keeps its status, and sendRequest's
    // terminated check rejects later requests.
    synchronized (initLock) {
      if (initializationStatus != InitializationStatus.INITIALIZED) {
        initializationError = exception;
        initializationStatus = InitializationStatus.INITIALIZE_FAILED;
      }
    }
    failQueuedMessages(exception);
    if (!expected) {
      // The owner gets the last command, the process's recent output and the exit code along with
      // the error.
      onRestartException(exception, lastCommandName, processHandler.getRecentOutput(), exitCode);
    }
  }

  // initialize

  @NotNull
  private static InitializeCommand createInitializeCommand() {
    // All four text-document sync flags are false and the workspace flag is true; the same
    // capability set is sent again inside the initialization options.
    final ClientCapabilities capabilities = new ClientCapabilities(
        new TextDocumentClientCapabilities(new TextDocumentSyncClientCapabilities(false, false, false, false)),
        new WorkspaceCapabilities(true),
        createCopilotCapabilities());

    final String editorVersion = CopilotPlugin.getEditorVersion();
    final InitializeCommand.NameAndVersion editorInfo = new InitializeCommand.NameAndVersion(
        CopilotPlugin.getEditorName(), editorVersion, CopilotPlugin.getReadableEditorName());
    final InitializeCommand.NameAndVersion pluginInfo = new InitializeCommand.NameAndVersion(
        CopilotPlugin.PLUGIN_NAME, CopilotPlugin.getVersion(), "Cyvotia");

    // Workspace folders are taken from the projects that are open when the server starts.
    final List<WorkspaceFolder> workspaceFolders =
        AgentWorkspaceFolders.asWorkspaceFolders(ProjectManager.getInstance().getOpenProjects());

    // The IDE's own process id fills the process-id field of the request.
    return new InitializeCommand(
        capabilities,
        editorInfo,
        new InitializeCommand.InitializationOptions(editorInfo, pluginInfo, createCopilotCapabilities(), null,
            "jetbrains-chat"),
        ProcessHandle.current().pid(),
        workspaceFolders);
  }

  @NotNull
  private static CopilotCapabilities createCopilotCapabilities() {
    // Defaults to true when the settings cannot be read, and the failure is only logged at debug
    // level.
    boolean subAgent = true;
    try {
      subAgent = CopilotApplicationSettings.settings().enableSubAgent;
    } catch (Exception e) {
      LOG.debug("Settings unavailable while initializing the language server", e);
    }
    return new CopilotCapabilities(
        true,  // fetch: the client runs copilot/fetch requests
        true,  // watchedFiles: the client answers copilot/watchedFiles
        true,  // didChangeFeatureFlags
        true,  // mcpSampling: copilot/readMcpSamplingConfig
        true,  // mcpElicitation: copilot/mcpElicitation
        false, // stateDatabase
        subAgent,
        true,  // mcpServerManagement: mcp/serverAction
        true,  // mcpAllowlist
        false  // cveRemediatorAgent
    );
  }

  private static boolean isDebugMode() {
    // The system property counts if it is "true" in any letter case, but the environment variable
    // only if it is exactly "true", so "TRUE" or "1" there does not enable debug mode.
    return Boolean.getBoolean("copilot.agent.debug") || "true".equals(System.getenv("COPILOT_AGENT_DEBUG"));
  }

  // helper types

  private record PendingRequest(@NotNull JsonRpcCommand<?> command, @NotNull AsyncPromise<?> promise) {
  }

  /**
   * A deferred send, together with the callback to run instead if the handshake fails or the
   * process stops first.
   */
  private record QueuedMessage(@NotNull Runnable send, @NotNull Consumer<Throwable> fail) {
  }

  /**
   * A request's promise; cancelling it before it settles sends $/cancelRequest.
   */
  private static final class RequestPromise<T> extends AsyncPromise<T> {
    private final int id;
    private final @NotNull Runnable onCancel;

    private RequestPromise(int id, @NotNull Runnable onCancel) {
      this.id = id;
      this.onCancel = onCancel;
    }

    @Override
    public boolean cancel(boolean mayInterruptIfRunning) {
      // Reading isDone first means cancelling an already settled promise sends nothing; the
      // callback runs only when this very call did the cancelling.
      final boolean wasDone = isDone();
      final boolean cancelled = super.cancel(mayInterruptIfRunning);
      if (!wasDone && cancelled) {
        try {
          // Errors from the cancel callback are logged and do not change the returned value.
          onCancel.run();
        } catch (Exception e) {
          LOG.debug("Error cancelling request " + id, e);
        }
      }
      return cancelled;
    }

    @Override
    protected boolean shouldLogErrors() {
      // Rejections here are routine, such as cancellation and shutdown, so the promise does not
      // log them as errors itself.
      return false;
    }
  }
}
