// Stand-in for the IntelliJ Platform: LafManager, the look-and-feel manager, written from the plug-in's call sites.
package com.intellij.ide.ui;

import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import java.awt.Window;

public class LafManager {
    private static final LafManager INSTANCE = new LafManager();

    public static LafManager getInstance() {
        return INSTANCE;
    }

    /** Refreshes every window for the current look and feel and tells subscribers of {@link LafManagerListener#TOPIC}. */
    public void updateUI() {
        for (Window w : Window.getWindows()) SwingUtilities.updateComponentTreeUI(w);
        com.intellij.openapi.application.ApplicationManager.getApplication().getMessageBus()
                .syncPublisher(LafManagerListener.TOPIC).lookAndFeelChanged(this);
    }

}
