// Stand-in for the IntelliJ Platform: a diff tool that shows a request inside a frame, written from the plug-in's call sites.
package com.intellij.diff;

import com.intellij.openapi.Disposable;

import javax.swing.JComponent;

public interface FrameDiffTool {
    interface DiffViewer extends Disposable {
        JComponent getComponent();

        /** Builds the viewer and compares the sides; call once before showing the component. */
        void init();
    }
}
