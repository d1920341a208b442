// Stand-in for the IntelliJ Platform: DumbService (the stand-in host never indexes, so a project is always smart), written from the plug-in's call sites.
package com.intellij.openapi.project;

public abstract class DumbService {
    public static DumbService getInstance(Project project) {
        return project.getService(DumbService.class);
    }

    public static boolean isDumb(Project project) {
        return getInstance(project).isDumb();
    }

    public abstract boolean isDumb();

    public abstract void runWhenSmart(Runnable runnable);

    public abstract void waitForSmartMode();

    public abstract void smartInvokeLater(Runnable runnable);
}
