// Stand-in for the IntelliJ Platform: the unified (one-pane) text diff viewer, written from the plug-in's call sites.
package com.intellij.diff.tools.fragmented;

import com.intellij.diff.DiffContext;
import com.intellij.diff.requests.DiffRequest;
import com.intellij.diff.tools.util.base.DiffTextPane;
import com.intellij.diff.tools.util.base.DiffViewerBase;
import com.intellij.diff.util.Side;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import java.awt.BorderLayout;
import java.awt.Color;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

/**
 * Shows one read-only text in which unchanged left lines get two leading spaces, a block's left
 * lines get "- " and its right lines get "+ ", and those runs are marked by display line.
 * onChangesRebuilt keeps a change object when its int array, matched by identity, is still in the
 * base list, so changes survive replaceChange's shifts but not a new comparison.
 */
public class UnifiedDiffViewer extends DiffViewerBase {
    private final DiffTextPane pane = new DiffTextPane();
    private List<UnifiedDiffChange> changes = new ArrayList<>();

    public UnifiedDiffViewer(DiffContext context, DiffRequest request) {
        super(context, request);
    }

    /** Tree: panel > five nested panels whose innermost holds the title header first, then the text. */
    @Override
    protected void buildComponent() {
        JPanel inner = new JPanel(new BorderLayout());
        String title = (titles[0] == null ? "" : titles[0]) + "  \u2192  " + (titles[1] == null ? "" : titles[1]);
        JLabel header = new JLabel(title);
        header.setBorder(BorderFactory.createEmptyBorder(2, 6, 2, 6));
        inner.add(header, BorderLayout.NORTH);
        inner.add(new JScrollPane(pane), BorderLayout.CENTER);
        JPanel current = inner;
        for (int i = 0; i < 4; i++) {
            JPanel outer = new JPanel(new BorderLayout());
            outer.add(current, BorderLayout.CENTER);
            current = outer;
        }
        myPanel.add(current, BorderLayout.CENTER);
    }

    @Override
    protected void onChangesRebuilt() {
        Map<int[], UnifiedDiffChange> old = new IdentityHashMap<>();
        for (UnifiedDiffChange ch : changes) old.put(ch.data, ch);
        List<UnifiedDiffChange> next = new ArrayList<>(fragments.size());
        for (int[] f : fragments) next.add(old.getOrDefault(f, new UnifiedDiffChange(f)));
        changes = next;
    }

    @Override
    protected void updateView() {
        String[] lines1 = text1.split("\n", -1);
        String[] lines2 = text2.split("\n", -1);
        StringBuilder sb = new StringBuilder();
        List<int[]> ranges = new ArrayList<>();
        List<Color> colors = new ArrayList<>();
        int line = 0;
        int l1 = 0;
        for (int[] f : fragments) {
            for (; l1 < f[0] && l1 < lines1.length; l1++, line++) sb.append("  ").append(lines1[l1]).append('\n');
            int start = line;
            for (int i = f[0]; i < f[1] && i < lines1.length; i++, line++) sb.append("- ").append(lines1[i]).append('\n');
            if (line > start) {
                ranges.add(new int[]{start, line});
                colors.add(REMOVED_COLOR);
            }
            start = line;
            for (int i = f[2]; i < f[3] && i < lines2.length; i++, line++) sb.append("+ ").append(lines2[i]).append('\n');
            if (line > start) {
                ranges.add(new int[]{start, line});
                colors.add(ADDED_COLOR);
            }
            l1 = f[1];
        }
        for (; l1 < lines1.length; l1++) sb.append("  ").append(lines1[l1]).append('\n');
        if (sb.length() > 0) sb.setLength(sb.length() - 1);
        pane.show(sb.toString(), ranges.toArray(new int[0][]), colors.toArray(new Color[0]));
    }

    /** The changed blocks, in order. */
    public List<UnifiedDiffChange> getDiffChanges() { return Collections.unmodifiableList(changes); }

    public void replaceChange(UnifiedDiffChange change, Side sourceSide) {
        replaceFragment(change.data, sourceSide);
    }
}
