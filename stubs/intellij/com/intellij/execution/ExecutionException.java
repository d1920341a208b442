// Stand-in for the IntelliJ Platform: the checked exception of process launching, written from the plug-in's call sites.
package com.intellij.execution;

public class ExecutionException extends Exception {
    public ExecutionException(String message) { super(message); }
    public ExecutionException(Throwable cause) { super(cause == null ? null : cause.getMessage(), cause); }
    public ExecutionException(String message, Throwable cause) { super(message, cause); }
}
