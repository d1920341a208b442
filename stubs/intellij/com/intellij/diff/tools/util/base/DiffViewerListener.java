// Stand-in for the IntelliJ Platform: the listener of a diff viewer's life cycle and re-comparisons, written from the plug-in's call sites.
package com.intellij.diff.tools.util.base;

public abstract class DiffViewerListener {
    public void onInit() {}

    public void onDispose() {}

    public void onBeforeRediff() {}

    public void onAfterRediff() {}
}
