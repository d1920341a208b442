package com.github.cyvotia.lang.agent;

import lombok.Getter;

/**
 * Exception thrown when a command fails because the Copilot agent is not signed in.
 */
public class NotSignedInException extends RuntimeException {
  /**
   * Id of the request that failed because the agent was not signed in.
   */
  @Getter
  private final int requestId;

  public NotSignedInException(int requestId) {
    super("Not signed in to Copilot agent");
    this.requestId = requestId;
  }
}
