// Stand-in for the IntelliJ Platform: an embeddable panel showing one diff request, written from the plug-in's call sites.
package com.intellij.diff;

import com.intellij.diff.requests.DiffRequest;

import javax.swing.JComponent;

public interface DiffRequestPanel {
    void setRequest(DiffRequest request);

    JComponent getComponent();
}
