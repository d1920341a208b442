// Stand-in for the IntelliJ Platform: ProgressManager, written from the plug-in's call sites.
package com.intellij.openapi.progress;

import com.intellij.openapi.application.ApplicationManager;

public abstract class ProgressManager {
    public static ProgressManager getInstance() {
        return ApplicationManager.getApplication().getService(ProgressManager.class);
    }

    public static void checkCanceled() throws ProcessCanceledException {
        ProgressIndicator indicator = getInstance().getProgressIndicator();
        if (indicator != null) indicator.checkCanceled();
    }

    public abstract void run(Task task);

    /** The indicator of the task running on this thread, if any. */
    public abstract ProgressIndicator getProgressIndicator();

    public abstract void runProcess(Runnable process, ProgressIndicator indicator);
}
