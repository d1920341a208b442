// Stand-in for the IntelliJ Platform: one changed block shown by the unified viewer, written from the plug-in's call sites.
package com.intellij.diff.tools.fragmented;

import com.intellij.diff.fragments.LineFragment;
import com.intellij.diff.fragments.LineFragmentImpl;

public class UnifiedDiffChange {
    final int[] data;

    UnifiedDiffChange(int[] data) { this.data = data; }

}
