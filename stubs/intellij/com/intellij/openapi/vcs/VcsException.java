// Stand-in for the IntelliJ Platform: the checked exception of version-control operations, written from the plug-in's call sites.
package com.intellij.openapi.vcs;

public class VcsException extends Exception {
    public VcsException(String message) { super(message); }

    public VcsException(Throwable cause) { super(cause == null ? null : cause.getMessage(), cause); }

    public VcsException(String message, Throwable cause) { super(message, cause); }
}
