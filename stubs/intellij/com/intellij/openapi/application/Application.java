// Stand-in for the IntelliJ Platform: Application, written from the plug-in's call sites.
package com.intellij.openapi.application;

import com.intellij.openapi.components.ComponentManager;
import com.intellij.openapi.util.Computable;

import java.util.concurrent.Callable;
import java.util.concurrent.Future;

/**
 * Declares only part of the platform's Application, which has many more calls, such as the
 * invokeLater forms that take a ModalityState.
 */
public interface Application extends ComponentManager {
    void invokeLater(Runnable runnable);

    void invokeAndWait(Runnable runnable);

    Future<?> executeOnPooledThread(Runnable action);

    <T> Future<T> executeOnPooledThread(Callable<T> action);

    void runReadAction(Runnable action);

    <T> T runReadAction(Computable<T> computation);

    void runWriteAction(Runnable action);

    <T> T runWriteAction(Computable<T> computation);

    boolean isDispatchThread();

    boolean isReadAccessAllowed();

    boolean isWriteAccessAllowed();

    void assertIsDispatchThread();

    void assertReadAccessAllowed();

    boolean isUnitTestMode();

    boolean isHeadlessEnvironment();

    boolean isInternal();

    boolean isCommandLine();
}
