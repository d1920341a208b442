// Stand-in for the IntelliJ Platform: DumbService of a project (always smart) (for the stand-in host), written from the plug-in's call sites.
package com.intellij.openapi.project.impl;

import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.project.DumbService;

public class DumbServiceImpl extends DumbService {
    @Override
    public boolean isDumb() {
        return false;
    }

    @Override
    public void runWhenSmart(Runnable runnable) {
        runnable.run();
    }

    @Override
    public void waitForSmartMode() {
    }

    @Override
    public void smartInvokeLater(Runnable runnable) {
        ApplicationManager.getApplication().invokeLater(runnable);
    }
}
