// Stand-in for the IntelliJ Platform: line comparison of two texts (Myers' shortest edit script over lines), written from the plug-in's call sites.
package com.intellij.diff.comparison;

import com.intellij.diff.fragments.LineFragment;
import com.intellij.diff.fragments.LineFragmentImpl;
import com.intellij.openapi.progress.ProgressIndicator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Splits each text into lines at '\n', drops a trailing '\r' and applies the policy's whitespace
 * rule, then gives each distinct line an integer id so both sides compare as int arrays. diff
 * trims the common prefix and suffix and runs a greedy shortest-edit-script search on the rest,
 * saving the furthest-reach array before each step so the matched pairs can be walked back from
 * the end. The gaps between matches become blocks, which are turned into fragments with offsets.
 * If more than MAX_EDIT_DISTANCE edits are needed, the whole middle is one block, and the
 * indicator argument is ignored.
 */
public class ComparisonManager {
    private static final ComparisonManager INSTANCE = new ComparisonManager();
    /** Past this many differing lines the middle part is reported as one changed block. */
    private static final int MAX_EDIT_DISTANCE = 4000;

    public static ComparisonManager getInstance() { return INSTANCE; }

    /**
     * Changed blocks of lines, in order. Lines are split at '\n' (a trailing newline gives a last
     * empty line); ends are exclusive; a block's offsets run from the start of its first line to
     * the start of the line after it (or the text end).
     */
    public List<LineFragment> compareLines(CharSequence text1, CharSequence text2, ComparisonPolicy policy, ProgressIndicator indicator) {
        String s1 = text1.toString();
        String s2 = text2.toString();
        int[] starts1 = lineStarts(s1);
        int[] starts2 = lineStarts(s2);
        int n = starts1.length;
        int m = starts2.length;
        Map<String, Integer> ids = new HashMap<>();
        int[] a = new int[n];
        int[] b = new int[m];
        for (int i = 0; i < n; i++) a[i] = id(ids, normalize(line(s1, starts1, i), policy));
        for (int i = 0; i < m; i++) b[i] = id(ids, normalize(line(s2, starts2, i), policy));

        List<int[]> blocks = diff(a, b);
        List<LineFragment> result = new ArrayList<>(blocks.size());
        for (int[] blk : blocks) {
            result.add(new LineFragmentImpl(blk[0], blk[1], blk[2], blk[3],
                offset(s1, starts1, blk[0]), offset(s1, starts1, blk[1]),
                offset(s2, starts2, blk[2]), offset(s2, starts2, blk[3])));
        }
        return result;
    }

    private static int id(Map<String, Integer> ids, String s) {
        return ids.computeIfAbsent(s, k -> ids.size());
    }

    private static int[] lineStarts(String s) {
        List<Integer> starts = new ArrayList<>();
        starts.add(0);
        for (int i = 0; i < s.length(); i++) if (s.charAt(i) == '\n') starts.add(i + 1);
        int[] r = new int[starts.size()];
        for (int i = 0; i < r.length; i++) r[i] = starts.get(i);
        return r;
    }

    private static String line(String s, int[] starts, int i) {
        int end = i + 1 < starts.length ? starts[i + 1] - 1 : s.length();
        return s.substring(starts[i], end);
    }

    private static int offset(String s, int[] starts, int line) {
        return line < starts.length ? starts[line] : s.length();
    }

    private static String normalize(String line, ComparisonPolicy policy) {
        if (line.endsWith("\r")) line = line.substring(0, line.length() - 1);
        if (policy == ComparisonPolicy.TRIM_WHITESPACES) return line.trim();
        if (policy == ComparisonPolicy.IGNORE_WHITESPACES) return line.replaceAll("\\s+", "");
        return line;
    }

    /** Changed blocks as {start1, end1, start2, end2}. */
    static List<int[]> diff(int[] a, int[] b) {
        int n = a.length;
        int m = b.length;
        int prefix = 0;
        while (prefix < n && prefix < m && a[prefix] == b[prefix]) prefix++;
        int suffix = 0;
        while (suffix < n - prefix && suffix < m - prefix && a[n - 1 - suffix] == b[m - 1 - suffix]) suffix++;
        int n2 = n - prefix - suffix;
        int m2 = m - prefix - suffix;
        List<int[]> blocks = new ArrayList<>();
        if (n2 == 0 && m2 == 0) return blocks;
        if (n2 == 0 || m2 == 0) {
            blocks.add(new int[]{prefix, prefix + n2, prefix, prefix + m2});
            return blocks;
        }
        List<int[]> matches = myersMatches(a, prefix, n2, b, prefix, m2);
        if (matches == null) {
            blocks.add(new int[]{prefix, prefix + n2, prefix, prefix + m2});
            return blocks;
        }
        int i1 = 0;
        int i2 = 0;
        for (int[] match : matches) {
            if (match[0] > i1 || match[1] > i2) blocks.add(new int[]{prefix + i1, prefix + match[0], prefix + i2, prefix + match[1]});
            i1 = match[0] + 1;
            i2 = match[1] + 1;
        }
        if (i1 < n2 || i2 < m2) blocks.add(new int[]{prefix + i1, prefix + n2, prefix + i2, prefix + m2});
        return blocks;
    }

    /** Matched line pairs (relative indices, ascending) of a shortest edit script, or null past the limit. */
    private static List<int[]> myersMatches(int[] a, int aOff, int n, int[] b, int bOff, int m) {
        int max = Math.min(n + m, MAX_EDIT_DISTANCE);
        int size = 2 * (n + m) + 3;
        int zero = n + m + 1;
        int[] v = new int[size];
        List<int[]> trace = new ArrayList<>();
        int found = -1;
        for (int d = 0; d <= max; d++) {
            // Snapshot of v over k in [-(d+1), d+1] before step d, for the walk back.
            int[] snap = new int[2 * d + 3];
            System.arraycopy(v, zero - d - 1, snap, 0, snap.length);
            trace.add(snap);
            for (int k = -d; k <= d; k += 2) {
                int x;
                if (k == -d || (k != d && v[zero + k - 1] < v[zero + k + 1])) x = v[zero + k + 1];
                else x = v[zero + k - 1] + 1;
                int y = x - k;
                while (x < n && y < m && a[aOff + x] == b[bOff + y]) {
                    x++;
                    y++;
                }
                v[zero + k] = x;
                if (x >= n && y >= m) {
                    found = d;
                    break;
                }
            }
            if (found >= 0) break;
        }
        if (found < 0) return null;
        List<int[]> reversed = new ArrayList<>();
        int x = n;
        int y = m;
        for (int d = found; d >= 0; d--) {
            int[] snap = trace.get(d);
            int base = d + 1;
            int k = x - y;
            int prevK;
            if (k == -d || (k != d && snap[base + k - 1] < snap[base + k + 1])) prevK = k + 1;
            else prevK = k - 1;
            int prevX = d == 0 ? 0 : snap[base + prevK];
            int prevY = d == 0 ? 0 : prevX - prevK;
            while (x > prevX && y > prevY) {
                x--;
                y--;
                reversed.add(new int[]{x, y});
            }
            x = prevX;
            y = prevY;
        }
        List<int[]> matches = new ArrayList<>(reversed.size());
        for (int i = reversed.size() - 1; i >= 0; i--) matches.add(reversed.get(i));
        return matches;
    }
}
