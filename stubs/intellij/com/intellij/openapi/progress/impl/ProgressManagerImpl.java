// Stand-in for the IntelliJ Platform: ProgressManager (background tasks on pooled threads, callbacks on the EDT) (for the stand-in host), written from the plug-in's call sites.
package com.intellij.openapi.progress.impl;

import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.progress.EmptyProgressIndicator;
import com.intellij.openapi.progress.ProcessCanceledException;
import com.intellij.openapi.progress.ProgressIndicator;
import com.intellij.openapi.progress.ProgressManager;
import com.intellij.openapi.progress.Task;

import javax.swing.SwingUtilities;

public class ProgressManagerImpl extends ProgressManager {
    private static final ThreadLocal<ProgressIndicator> current = new ThreadLocal<>();

    @Override
    public void run(Task task) {
        ProgressIndicator indicator = new EmptyProgressIndicator();
        Runnable body = () -> {
            Throwable error = null;
            boolean canceled = false;
            try {
                runProcess(() -> task.run(indicator), indicator);
            } catch (ProcessCanceledException e) {
                canceled = true;
            } catch (Throwable t) {
                error = t;
            }
            boolean wasCanceled = canceled || indicator.isCanceled();
            Throwable finalError = error;
            Runnable callbacks = () -> {
                try {
                    if (finalError != null) task.onThrowable(finalError);
                    else if (wasCanceled) task.onCancel();
                    else task.onSuccess();
                } finally {
                    task.onFinished();
                }
            };
            if (SwingUtilities.isEventDispatchThread()) callbacks.run();
            else ApplicationManager.getApplication().invokeLater(callbacks);
        };
        // A modal task runs here on the calling thread with no progress dialog, blocking that
        // thread until it ends; the platform runs it on a background thread under a modal progress
        // dialog.
        if (task.isModal()) body.run();
        else ApplicationManager.getApplication().executeOnPooledThread(body);
    }

    @Override
    public ProgressIndicator getProgressIndicator() {
        return current.get();
    }

    @Override
    public void runProcess(Runnable process, ProgressIndicator indicator) {
        ProgressIndicator previous = current.get();
        current.set(indicator);
        if (indicator != null) indicator.start();
        try {
            process.run();
        } finally {
            if (indicator != null) indicator.stop();
            current.set(previous);
        }
    }
}
