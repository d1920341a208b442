package com.github.cyvotia.util;

/**
 * Unchecked exception signalling a cancelled request, carrying only a message.
 */
public class RequestCancelledException extends RuntimeException {
  public RequestCancelledException(String message) {
    super(message);
  }
}
