// Stand-in for the IntelliJ Platform: ThrowableRunnable, written from the plug-in's call sites.
package com.intellij.util;

@FunctionalInterface
public interface ThrowableRunnable<T extends Throwable> {
    void run() throws T;
}
