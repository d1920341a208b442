// Stand-in for the IntelliJ Platform: CollaborationToolsUIUtil, UI helpers of the collaboration tools, written from the plug-in's call sites.
package com.intellij.collaboration.ui;

import com.intellij.ide.ui.laf.darcula.ui.DarculaButtonUI;

import javax.swing.JButton;
import javax.swing.JRootPane;
import javax.swing.SwingUtilities;

public final class CollaborationToolsUIUtil {
    private CollaborationToolsUIUtil() {}

    /** Marks the button as the default one: painted as primary and pressed by Enter in its window. */
    public static void defaultButton(JButton button) {
        button.putClientProperty(DarculaButtonUI.DEFAULT_STYLE_KEY, Boolean.TRUE);
        button.addHierarchyListener(e -> {
            JRootPane root = SwingUtilities.getRootPane(button);
            if (root != null && root.getDefaultButton() == null) root.setDefaultButton(button);
        });
    }
}
