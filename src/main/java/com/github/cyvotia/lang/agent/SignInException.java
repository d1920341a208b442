package com.github.cyvotia.lang.agent;

/**
 * Exception thrown when sign-in operations fail.
 */
public class SignInException extends RuntimeException {

  /**
   * Unchecked, so callers need not declare it. It keeps only a message and no cause.
   */
  public SignInException(String message) {
    super(message);
  }
}
