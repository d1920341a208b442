/*
 * Stands in for the agent process service when the agent cannot run, and keeps the cause string
 * for logs. Every command is rejected. Notifications, responses and listener registrations are
 * only logged at debug level, and lifecycle calls do nothing. isRunning and isShutdown both return
 * false, so the service reports itself as neither running nor shut down.
 */
package com.github.cyvotia.lang.agent;

import com.github.cyvotia.lang.agent.rpc.JsonRpcClientResponse;
import com.github.cyvotia.lang.agent.rpc.JsonRpcCommand;
import com.github.cyvotia.lang.agent.rpc.JsonRpcNotification;
import com.github.cyvotia.lang.agent.rpc.JsonRpcNotificationListener;
import com.github.cyvotia.lang.agent.rpc.JsonRpcRequestListener;
import com.intellij.openapi.Disposable;
import com.intellij.openapi.diagnostic.Logger;

import java.util.Collection;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.concurrency.CancellablePromise;
import org.jetbrains.concurrency.Promises;

final class UnavailableAgentProcessService implements CopilotAgentProcessServiceEx {

  private static final Logger LOG = Logger.getInstance(UnavailableAgentProcessService.class);
  /**
   * The reason given at construction appears only in debug logs, never in the rejection sent to
   * callers.
   */
  private final String cause;

  public UnavailableAgentProcessService(@NotNull String cause) {
    this.cause = cause;
  }

  @Override
  public boolean isRunning() {
    return false;
  }

  @Override
  public void startNotify() {
    // ignored
  }

  @Override
  public @NotNull <T> CancellablePromise<T> executeCommand(@NotNull JsonRpcCommand<T> command) {
    LOG.debug("agent service is unavailable: " + cause + ", command: " + command);
    // Callers get an already rejected promise with a fixed message, so their failure handlers run
    // at once.
    return Promises.rejectedCancellablePromise("service is unavailable");
  }

  @Override
  public void executeNotification(@NotNull JsonRpcNotification notification) {
    LOG.debug("agent service is unavailable: " + cause + ", notification: " + notification);
  }

  /**
   * The listener is not stored, so it is never called and nothing is tied to parentDisposable.
   */
  @Override
  public void addNotificationListener(@NotNull Disposable parentDisposable,
      @NotNull JsonRpcNotificationListener listener) {
    LOG.debug("agent service is unavailable and unable to add a listener: " + cause);
  }

  @Override
  public <I, O> void addRequestListener(@NotNull String lspCommand, @NotNull JsonRpcRequestListener<I, O> listener) {
    LOG.debug("agent service is unavailable and unable to add a listener: " + cause);
  }

  @Override
  public void executeResponse(@NotNull JsonRpcClientResponse response) {
    LOG.debug("agent service is unavailable and unable to execute a response: " + cause);
  }

  @Override
  public void initialize(@NotNull Collection<JsonRpcNotificationListener> listeners) {
    // ignored
  }

  @Override
  public boolean isShutdown() {
    // Returns false even though nothing runs, so this service does not count as shut down.
    return false;
  }

  @Override
  public void shutdown() {
    // ignored
  }

  @Override
  public void flush() {
    // ignored
  }
}
