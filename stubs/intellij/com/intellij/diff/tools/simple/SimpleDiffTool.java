// Stand-in for the IntelliJ Platform: the side-by-side diff tool, written from the plug-in's call sites.
package com.intellij.diff.tools.simple;

import com.intellij.diff.DiffContext;
import com.intellij.diff.FrameDiffTool;
import com.intellij.diff.requests.DiffRequest;

public class SimpleDiffTool implements FrameDiffTool {
    public static final SimpleDiffTool INSTANCE = new SimpleDiffTool();

    public static FrameDiffTool.DiffViewer createComponent(DiffContext context, DiffRequest request) {
        return new SimpleDiffViewer(context, request);
    }

    public String getName() { return "Side-by-side viewer"; }
}
