package com.github.cyvotia.lang.agent;

import com.github.cyvotia.lang.agent.rpc.JsonRpcNotificationListener;

import java.util.Collection;

import org.jetbrains.annotations.NotNull;

/**
 * A single agent process as seen by {@link RestartableCopilotAgentProcessService}: the public
 * service API plus the lifecycle the restarting wrapper drives.
 */
interface CopilotAgentProcessServiceEx extends CopilotAgentProcessService {
  /**
   * Starts reading the process output.
   */
  void startNotify();

  /**
   * Registers the given notification listeners for the lifetime of the process, starts it and
   * performs the initialize/initialized handshake. Messages sent before the handshake completes
   * are queued and go out afterwards, in order.
   */
  void initialize(@NotNull Collection<JsonRpcNotificationListener> listeners);

  /**
   * True once {@link #shutdown()} has been called.
   */
  boolean isShutdown();

  /**
   * Ends the process: a shutdown request, the exit notification, then termination. Pending
   * requests are rejected. Calling it again does nothing.
   */
  void shutdown();

  /**
   * Flushes buffered output to the process.
   */
  void flush();
}
