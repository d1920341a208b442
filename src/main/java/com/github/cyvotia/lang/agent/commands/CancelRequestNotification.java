/*
 * Notification asking the agent to cancel the JSON-RPC request with the given id, sent under the
 * LSP method name $/cancelRequest.
 */
package com.github.cyvotia.lang.agent.commands;

import com.github.cyvotia.lang.agent.rpc.JsonRpcNotification;
import com.google.gson.annotations.SerializedName;

import lombok.Data;

import org.jetbrains.annotations.NotNull;

@Data
public final class CancelRequestNotification implements JsonRpcNotification {

  @SerializedName("id")
  private final int requestId;

  @Override
  public @NotNull String getCommandName() {
    return "$/cancelRequest";
  }
}
