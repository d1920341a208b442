// Stand-in for the IntelliJ Platform: ProcessCanceledException, written from the plug-in's call sites.
package com.intellij.openapi.progress;

public class ProcessCanceledException extends RuntimeException {
    public ProcessCanceledException() {
        super();
    }

    public ProcessCanceledException(Throwable cause) {
        super(cause);
    }
}
