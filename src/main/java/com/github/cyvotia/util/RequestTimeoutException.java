package com.github.cyvotia.util;

/**
 * Unchecked exception signalling a timed-out request, carrying only a message.
 */
public class RequestTimeoutException extends RuntimeException {
  public RequestTimeoutException(String message) {
    super(message);
  }
}
