// Stand-in for the IntelliJ Platform: writes file patches as unified diff text (three lines of context), written from the plug-in's call sites.
package com.intellij.openapi.diff.impl.patch;

import com.intellij.diff.comparison.ComparisonManager;
import com.intellij.diff.comparison.ComparisonPolicy;
import com.intellij.diff.fragments.LineFragment;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vcs.changes.CommitContext;

import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public final class UnifiedDiffWriter {
    private static final int CONTEXT = 3;

    private UnifiedDiffWriter() {}

    public static void write(Project project, Collection<? extends FilePatch> patches, Writer writer, String lineSeparator,
                             CommitContext commitContext) throws IOException {
        // The project and commitContext arguments are ignored in this stub, whereas the IntelliJ
        // Platform passes them to its patch extensions, which can add their own sections to the
        // patch.
        for (FilePatch patch : patches) writePatch(patch, writer, lineSeparator);
    }

    private static void writePatch(FilePatch patch, Writer w, String nl) throws IOException {
        String name = patch.getAfterName() != null ? patch.getAfterName() : patch.getBeforeName();
        w.write("Index: " + name + nl);
        w.write("===================================================================" + nl);
        w.write("diff --git a/" + (patch.getBeforeName() != null ? patch.getBeforeName() : name) + " b/" + name + nl);
        if (patch.isNewFile()) w.write("new file mode 100644" + nl);
        if (patch.isDeletedFile()) w.write("deleted file mode 100644" + nl);
        w.write("--- " + (patch.isNewFile() ? "/dev/null" : "a/" + patch.getBeforeName()) + nl);
        w.write("+++ " + (patch.isDeletedFile() ? "/dev/null" : "b/" + patch.getAfterName()) + nl);

        String before = patch.getBeforeText() == null ? "" : patch.getBeforeText();
        String after = patch.getAfterText() == null ? "" : patch.getAfterText();
        boolean beforeNl = before.isEmpty() || before.endsWith("\n");
        boolean afterNl = after.isEmpty() || after.endsWith("\n");
        String[] a = lines(before);
        String[] b = lines(after);
        List<LineFragment> fragments = compare(a, b);

        int i = 0;
        while (i < fragments.size()) {
            int j = i;
            while (j + 1 < fragments.size() && fragments.get(j + 1).getStartLine1() - fragments.get(j).getEndLine1() <= 2 * CONTEXT) j++;
            LineFragment first = fragments.get(i);
            LineFragment last = fragments.get(j);
            int start1 = Math.max(0, first.getStartLine1() - CONTEXT);
            int start2 = first.getStartLine2() - (first.getStartLine1() - start1);
            int end1 = Math.min(a.length, last.getEndLine1() + CONTEXT);
            int end2 = last.getEndLine2() + (end1 - last.getEndLine1());
            w.write("@@ -" + range(start1, end1 - start1) + " +" + range(start2, end2 - start2) + " @@" + nl);
            int line1 = start1;
            for (int k = i; k <= j; k++) {
                LineFragment f = fragments.get(k);
                for (; line1 < f.getStartLine1(); line1++) emit(w, ' ', a, line1, beforeNl, nl);
                for (int l = f.getStartLine1(); l < f.getEndLine1(); l++) emit(w, '-', a, l, beforeNl, nl);
                for (int l = f.getStartLine2(); l < f.getEndLine2(); l++) emit(w, '+', b, l, afterNl, nl);
                line1 = f.getEndLine1();
            }
            for (; line1 < end1; line1++) emit(w, ' ', a, line1, beforeNl, nl);
            i = j + 1;
        }
    }

    private static void emit(Writer w, char prefix, String[] lines, int index, boolean endsWithNewline, String nl) throws IOException {
        w.write(prefix + lines[index] + nl);
        if (index == lines.length - 1 && !endsWithNewline) w.write("\\ No newline at end of file" + nl);
    }

    private static String range(int start, int length) {
        if (length == 0) return start + ",0";
        return (start + 1) + (length == 1 ? "" : "," + length);
    }

    private static String[] lines(String text) {
        if (text.isEmpty()) return new String[0];
        String t = text.endsWith("\n") ? text.substring(0, text.length() - 1) : text;
        return t.split("\n", -1);
    }

    private static List<LineFragment> compare(String[] a, String[] b) {
        if (a.length == 0 && b.length == 0) return new ArrayList<>();
        if (a.length == 0 || b.length == 0) {
            List<LineFragment> all = new ArrayList<>();
            all.add(new com.intellij.diff.fragments.LineFragmentImpl(0, a.length, 0, b.length, 0, 0, 0, 0));
            return all;
        }
        return ComparisonManager.getInstance().compareLines(String.join("\n", a), String.join("\n", b), ComparisonPolicy.DEFAULT, null);
    }
}
