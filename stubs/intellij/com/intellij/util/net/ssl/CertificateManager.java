// Stand-in for the IntelliJ Platform: CertificateManager (server certificate settings), written from the plug-in's call sites.
package com.intellij.util.net.ssl;

import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.components.PersistentStateComponent;
import com.intellij.openapi.components.Service;
import com.intellij.openapi.components.State;

@Service(Service.Level.APP)
@State(name = "CertificateManager")
public final class CertificateManager implements PersistentStateComponent<CertificateManager.Config> {
    public static class Config {
        /** Accept non-trusted certificates without asking. */
        public boolean ACCEPT_AUTOMATICALLY = false;
        public boolean CHECK_HOSTNAME = false;
        public boolean CHECK_VALIDITY = false;
    }

    private Config config = new Config();

    public static CertificateManager getInstance() {
        return ApplicationManager.getApplication().getService(CertificateManager.class);
    }

    @Override
    public Config getState() {
        return config;
    }

    @Override
    public void loadState(Config state) {
        config = state;
    }
}
