/*
 * Turns JSON-RPC commands, notifications and responses into JSON text through JsonRPC and writes
 * each one to a stream as a single Content-Length framed message. Each public method only builds
 * the JSON string and passes it to sendBytes, which does the framing and writing. The class holds
 * no state and cannot be instantiated.
 */
package com.github.cyvotia.lang.agent.vscodeRpc;

import com.github.cyvotia.lang.agent.rpc.JsonRPC;
import com.github.cyvotia.lang.agent.rpc.JsonRpcClientResponse;
import com.github.cyvotia.lang.agent.rpc.JsonRpcCommand;
import com.github.cyvotia.lang.agent.rpc.JsonRpcNotification;
import com.intellij.openapi.diagnostic.Logger;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

import org.jetbrains.annotations.NotNull;

public final class VSCodeJsonRpc {
  private final static Logger LOG = Logger.getInstance(VSCodeJsonRpc.class);

  private VSCodeJsonRpc() {
  }

  public static void sendCommand(
      @NotNull OutputStream target,
      int id,
      @NotNull JsonRpcCommand<?> command
  ) throws IOException {
    final String name = command.getCommandName();
    // The id goes into the serialized command so a later response can be matched to this request.
    final String commandJSON = JsonRPC.serializeCommand(id, name, command);
    sendBytes(target, commandJSON);
  }

  public static void sendNotification(
      @NotNull OutputStream target,
      @NotNull JsonRpcNotification notification
  ) throws IOException {
    final String name = notification.getCommandName();
    final String notificationJSON = JsonRPC.serializeNotification(name, notification);
    sendBytes(target, notificationJSON);
  }

  public static void sendResponse(
      @NotNull OutputStream target,
      @NotNull JsonRpcClientResponse response
  ) throws IOException {
    final String responseJson = JsonRPC.serializeResponse(response);
    sendBytes(target, responseJson);
  }

  /**
   * Writes the message framed by a Content-Length header, as UTF-8.
   */
  private static void sendBytes(
      @NotNull OutputStream target,
      @NotNull String commandJSON
  ) throws IOException {
    final byte[] commandBytes = commandJSON.getBytes(StandardCharsets.UTF_8);
    // The length counts encoded UTF-8 bytes, not Java characters, so a two-byte character such as
    // "é" adds 2; the blank line ends the header.
    String header = "Content-Length: " + commandBytes.length + "\r\n\r\n";
    // The guard skips building the concatenated log text when trace logging is off.
    if (LOG.isTraceEnabled()) {
      LOG.trace("Sending JSON-RPC message:\n" + header + commandJSON);
    }
    // The header must precede the body, and the flush pushes the whole message out instead of
    // leaving part of it buffered.
    target.write(header.getBytes(StandardCharsets.UTF_8));
    target.write(commandBytes);
    target.flush();
  }

}
