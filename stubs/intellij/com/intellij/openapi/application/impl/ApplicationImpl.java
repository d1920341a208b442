// Stand-in for the IntelliJ Platform: the Application (EDT = Swing's event thread, read/write actions run in place, pooled threads) (for the stand-in host), written from the plug-in's call sites.
package com.intellij.openapi.application.impl;

import com.intellij.openapi.application.Application;
import com.intellij.openapi.components.impl.ComponentManagerImpl;
import com.intellij.openapi.util.Computable;
import com.intellij.openapi.util.ThrowableComputable;
import com.intellij.util.concurrency.AppExecutorUtil;

import javax.swing.SwingUtilities;
import java.awt.GraphicsEnvironment;
import java.lang.reflect.InvocationTargetException;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;

/**
 * Unlike the platform, read actions here take no lock and only count per thread, write actions run
 * as read actions on any thread, isWriteAccessAllowed is always true, both assert methods do
 * nothing where the platform reports a wrong thread, isCommandLine is always false, and
 * invokeLater posts straight to Swing with no modality state.
 */
public class ApplicationImpl extends ComponentManagerImpl implements Application {
    /** How many read or write actions run on this thread now. */
    private static final ThreadLocal<int[]> readActions = ThreadLocal.withInitial(() -> new int[1]);

    public ApplicationImpl() {
        super("Application", null);
        com.intellij.openapi.command.undo.impl.UndoManagerImpl.installTracking();
    }

    @Override
    protected String getLevel() {
        return "app";
    }

    @Override
    public void invokeLater(Runnable runnable) {
        SwingUtilities.invokeLater(runnable);
    }

    @Override
    public void invokeAndWait(Runnable runnable) {
        if (SwingUtilities.isEventDispatchThread()) {
            runnable.run();
            return;
        }
        try {
            SwingUtilities.invokeAndWait(runnable);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new RuntimeException(e);
        } catch (InvocationTargetException e) {
            Throwable cause = e.getCause();
            if (cause instanceof RuntimeException) throw (RuntimeException) cause;
            if (cause instanceof Error) throw (Error) cause;
            throw new RuntimeException(cause);
        }
    }

    @Override
    public Future<?> executeOnPooledThread(Runnable action) {
        return AppExecutorUtil.getAppExecutorService().submit(action);
    }

    @Override
    public <T> Future<T> executeOnPooledThread(Callable<T> action) {
        return AppExecutorUtil.getAppExecutorService().submit(action);
    }

    @Override
    public void runReadAction(Runnable action) {
        runReadAction((Computable<Object>) () -> { action.run(); return null; });
    }

    @Override
    public <T> T runReadAction(Computable<T> computation) {
        return inReadAction(computation::compute);
    }

    /** Runs the action as a read action: in place, read access allowed on this thread while it runs. */
    public static <T, E extends Throwable> T inReadAction(ThrowableComputable<T, E> action) throws E {
        readActions.get()[0]++;
        try {
            return action.compute();
        } finally {
            readActions.get()[0]--;
        }
    }

    @Override
    public void runWriteAction(Runnable action) {
        runReadAction(action);
    }

    @Override
    public <T> T runWriteAction(Computable<T> computation) {
        return runReadAction(computation);
    }

    @Override
    public boolean isDispatchThread() {
        return SwingUtilities.isEventDispatchThread();
    }

    @Override
    public boolean isReadAccessAllowed() {
        return isDispatchThread() || readActions.get()[0] > 0;
    }

    @Override
    public boolean isWriteAccessAllowed() {
        return true;
    }

    @Override
    public void assertIsDispatchThread() {
    }

    @Override
    public void assertReadAccessAllowed() {
    }

    @Override
    public boolean isUnitTestMode() {
        return Boolean.getBoolean("idea.is.unit.test");
    }

    @Override
    public boolean isHeadlessEnvironment() {
        return GraphicsEnvironment.isHeadless();
    }

    @Override
    public boolean isInternal() {
        return Boolean.getBoolean("idea.is.internal");
    }

    @Override
    public boolean isCommandLine() {
        return false;
    }

    @Override
    public String toString() {
        return "Application";
    }
}
