/*
 * Tracks initialization progress: not started, in progress, succeeded, or failed.
 */
package com.github.cyvotia.lang.agent;

public enum InitializationStatus {
  NOT_INITIALIZED,
  INITIALIZING,
  INITIALIZED,
  INITIALIZE_FAILED;
}
