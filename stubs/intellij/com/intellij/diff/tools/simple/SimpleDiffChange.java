// Stand-in for the IntelliJ Platform: one changed block shown by the side-by-side viewer, written from the plug-in's call sites.
package com.intellij.diff.tools.simple;

import com.intellij.diff.fragments.LineFragment;
import com.intellij.diff.fragments.LineFragmentImpl;

public class SimpleDiffChange {
    final int[] data;

    SimpleDiffChange(int[] data) { this.data = data; }

    /** The block as it stands now (offsets follow changes applied before it). */
    public LineFragment getFragment() {
        return new LineFragmentImpl(data[0], data[1], data[2], data[3], data[4], data[5], data[6], data[7]);
    }
}
