// Stand-in for the IntelliJ Platform: ApplicationManager (one Application per process, created on first use), written from the plug-in's call sites.
package com.intellij.openapi.application;

import com.intellij.openapi.application.impl.ApplicationImpl;

public class ApplicationManager {
    private static volatile Application ourApplication;

    public static Application getApplication() {
        Application app = ourApplication;
        if (app == null) {
            synchronized (ApplicationManager.class) {
                app = ourApplication;
                if (app == null) {
                    app = new ApplicationImpl();
                    ourApplication = app;
                }
            }
        }
        return app;
    }

    /** For the stand-in host's start: install a specific Application. */
    public static synchronized void setApplication(Application application) {
        ourApplication = application;
    }
}
