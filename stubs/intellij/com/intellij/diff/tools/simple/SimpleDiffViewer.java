// Stand-in for the IntelliJ Platform: the side-by-side text diff viewer (two panes with changed lines marked), written from the plug-in's call sites.
package com.intellij.diff.tools.simple;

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
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

/**
 * Shows each side in its own read-only pane beside a thin divider, marking each block's lines red
 * on the left and green on the right, and shows the identical banner only when there are no
 * blocks. Change objects are kept by identity of their int arrays, so a change stays usable after
 * an earlier one is replaced, but after a fresh comparison replaceChange ignores it.
 */
public class SimpleDiffViewer extends DiffViewerBase {
    private final DiffTextPane left = new DiffTextPane();
    private final DiffTextPane right = new DiffTextPane();
    private final JLabel notice = new JLabel();
    private List<SimpleDiffChange> changes = new ArrayList<>();

    public SimpleDiffViewer(DiffContext context, DiffRequest request) {
        super(context, request);
    }

    /**
     * Tree: panel > wrapper > content (its last child is the notice banner) > sides > two-sided panel
     * holding the divider, then the left and the right side, each with its header first.
     */
    @Override
    protected void buildComponent() {
        JPanel twoSided = new JPanel(new GridBagLayout());
        JPanel divider = new JPanel();
        divider.setPreferredSize(new Dimension(3, 1));
        divider.setBackground(Color.LIGHT_GRAY);
        JPanel leftSide = side(titles[0], left);
        JPanel rightSide = side(titles[1], right);
        GridBagConstraints c = new GridBagConstraints();
        c.fill = GridBagConstraints.BOTH;
        c.weighty = 1;
        c.gridx = 1;
        c.weightx = 0;
        twoSided.add(divider, c);
        c.gridx = 0;
        c.weightx = 1;
        twoSided.add(leftSide, c);
        c.gridx = 2;
        twoSided.add(rightSide, c);

        JPanel sides = new JPanel(new BorderLayout());
        sides.add(twoSided, BorderLayout.CENTER);
        JPanel content = new JPanel(new BorderLayout());
        content.add(sides, BorderLayout.CENTER);
        notice.setBorder(BorderFactory.createEmptyBorder(2, 6, 2, 6));
        notice.setVisible(false);
        content.add(notice, BorderLayout.NORTH);
        JPanel wrapper = new JPanel(new BorderLayout());
        wrapper.add(content, BorderLayout.CENTER);
        myPanel.add(wrapper, BorderLayout.CENTER);
    }

    private static JPanel side(String title, DiffTextPane pane) {
        JPanel side = new JPanel(new BorderLayout());
        JLabel header = new JLabel(title == null ? "" : title);
        header.setBorder(BorderFactory.createEmptyBorder(2, 6, 2, 6));
        side.add(header, BorderLayout.NORTH);
        side.add(new JScrollPane(pane), BorderLayout.CENTER);
        return side;
    }

    @Override
    protected void onChangesRebuilt() {
        Map<int[], SimpleDiffChange> old = new IdentityHashMap<>();
        for (SimpleDiffChange ch : changes) old.put(ch.data, ch);
        List<SimpleDiffChange> next = new ArrayList<>(fragments.size());
        for (int[] f : fragments) next.add(old.getOrDefault(f, new SimpleDiffChange(f)));
        changes = next;
    }

    @Override
    protected void updateView() {
        int[][] ranges1 = new int[fragments.size()][];
        int[][] ranges2 = new int[fragments.size()][];
        Color[] removed = new Color[fragments.size()];
        Color[] added = new Color[fragments.size()];
        for (int i = 0; i < fragments.size(); i++) {
            int[] f = fragments.get(i);
            ranges1[i] = new int[]{f[0], f[1]};
            ranges2[i] = new int[]{f[2], f[3]};
            removed[i] = REMOVED_COLOR;
            added[i] = ADDED_COLOR;
        }
        left.show(text1, ranges1, removed);
        right.show(text2, ranges2, added);
        boolean same = fragments.isEmpty();
        notice.setText(same ? "Contents are identical" : "");
        notice.setVisible(same);
    }

    /** The changed blocks, in order. */
    public List<SimpleDiffChange> getDiffChanges() { return Collections.unmodifiableList(changes); }

    /** Copies the change's text from {@code sourceSide} over the other side. */
    public void replaceChange(SimpleDiffChange change, Side sourceSide) {
        replaceFragment(change.data, sourceSide);
    }
}
