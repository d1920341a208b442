// Stand-in for the IntelliJ Platform: the shared base of the text diff viewers (two sides, line comparison, listeners, re-comparison on edits), written from the plug-in's call sites.
package com.intellij.diff.tools.util.base;

import com.intellij.diff.DiffContext;
import com.intellij.diff.FrameDiffTool;
import com.intellij.diff.comparison.ComparisonManager;
import com.intellij.diff.comparison.ComparisonPolicy;
import com.intellij.diff.contents.DiffContent;
import com.intellij.diff.contents.DocumentContent;
import com.intellij.diff.fragments.LineFragment;
import com.intellij.diff.fragments.LineFragmentImpl;
import com.intellij.diff.requests.ContentDiffRequest;
import com.intellij.diff.requests.DiffRequest;
import com.intellij.diff.util.DiffUserDataKeys;
import com.intellij.diff.util.Side;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.editor.event.DocumentEvent;
import com.intellij.openapi.editor.event.DocumentListener;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import java.awt.BorderLayout;
import java.awt.Color;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Holds both sides as DocumentContent, using empty fixed text for a missing or non-document side,
 * and compares them into int arrays of four line bounds then four offsets. init runs first: it
 * builds the UI, listens to live documents, compares, notifies listeners, and posts onAfterRediff
 * to the Swing queue. Each edit schedules at most one pending rediff. replaceFragment copies the
 * source block over the other side and shifts later blocks, so several changes can be applied
 * before the recomparison; copying 3 right lines over a 2-line left block moves later left blocks
 * down one line.
 */
public abstract class DiffViewerBase implements FrameDiffTool.DiffViewer {
    protected static final Color REMOVED_COLOR = new Color(255, 220, 220);
    protected static final Color ADDED_COLOR = new Color(220, 255, 220);

    protected final DiffContext myContext;
    protected final DiffRequest myRequest;
    protected final DocumentContent[] contents = new DocumentContent[2];
    protected final String[] titles = new String[2];
    protected final JPanel myPanel = new JPanel(new BorderLayout());
    private final List<DiffViewerListener> listeners = new CopyOnWriteArrayList<>();
    private final List<Document> listenedDocuments = new ArrayList<>();
    private final DocumentListener documentListener = new DocumentListener() {
        @Override
        public void documentChanged(DocumentEvent event) {
            scheduleRediff();
        }
    };
    /** Current changed blocks; offsets are kept current while changes are applied one by one. */
    protected final List<int[]> fragments = new ArrayList<>();
    protected String text1 = "";
    protected String text2 = "";
    private boolean rediffScheduled;
    private boolean disposed;

    protected DiffViewerBase(DiffContext context, DiffRequest request) {
        myContext = context;
        myRequest = request;
        if (request instanceof ContentDiffRequest) {
            ContentDiffRequest cr = (ContentDiffRequest) request;
            List<DiffContent> cs = cr.getContents();
            List<String> ts = cr.getContentTitles();
            for (int i = 0; i < 2; i++) {
                DiffContent c = i < cs.size() ? cs.get(i) : null;
                contents[i] = c instanceof DocumentContent ? (DocumentContent) c : new DocumentContent("", null, null);
                titles[i] = ts != null && i < ts.size() ? ts.get(i) : null;
            }
        } else {
            contents[0] = new DocumentContent("", null, null);
            contents[1] = new DocumentContent("", null, null);
        }
    }

    public DiffContext getContext() { return myContext; }

    public DiffRequest getRequest() { return myRequest; }

    @Override
    public JComponent getComponent() { return myPanel; }

    public void addListener(DiffViewerListener listener) { listeners.add(listener); }

    public void removeListener(DiffViewerListener listener) { listeners.remove(listener); }

    @Override
    public void init() {
        buildComponent();
        for (DocumentContent c : contents) {
            Document d = c.getDocument();
            if (d != null && !listenedDocuments.contains(d)) {
                d.addDocumentListener(documentListener);
                listenedDocuments.add(d);
            }
        }
        computeDifferences();
        updateView();
        for (DiffViewerListener l : listeners) l.onInit();
        // Listeners added right after init also hear about the first comparison.
        SwingUtilities.invokeLater(() -> {
            if (!disposed) for (DiffViewerListener l : listeners) l.onAfterRediff();
        });
    }

    /** Lays out the Swing tree into {@link #myPanel}. */
    protected abstract void buildComponent();

    /** Shows {@link #text1}, {@link #text2} and {@link #fragments}. */
    protected abstract void updateView();

    /** Called when the change list has been recomputed. */
    protected abstract void onChangesRebuilt();

    private void scheduleRediff() {
        if (rediffScheduled || disposed) return;
        rediffScheduled = true;
        SwingUtilities.invokeLater(() -> {
            rediffScheduled = false;
            if (!disposed) rediff();
        });
    }

    public void rediff() {
        for (DiffViewerListener l : listeners) l.onBeforeRediff();
        computeDifferences();
        updateView();
        for (DiffViewerListener l : listeners) l.onAfterRediff();
    }

    private void computeDifferences() {
        text1 = contents[0].getText();
        text2 = contents[1].getText();
        fragments.clear();
        for (LineFragment f : ComparisonManager.getInstance().compareLines(text1, text2, comparisonPolicy(), null)) {
            fragments.add(new int[]{f.getStartLine1(), f.getEndLine1(), f.getStartLine2(), f.getEndLine2(),
                f.getStartOffset1(), f.getEndOffset1(), f.getStartOffset2(), f.getEndOffset2()});
        }
        onChangesRebuilt();
    }

    protected ComparisonPolicy comparisonPolicy() {
        Boolean keep = myRequest.getUserData(DiffUserDataKeys.DO_NOT_IGNORE_WHITESPACES);
        if (Boolean.TRUE.equals(keep)) return ComparisonPolicy.DEFAULT;
        TextDiffSettingsHolder.TextDiffSettings settings = myContext == null ? null : myContext.getUserData(TextDiffSettingsHolder.TextDiffSettings.KEY);
        return settings == null ? ComparisonPolicy.DEFAULT : settings.getIgnorePolicy().getComparisonPolicy();
    }

    /**
     * Copies the block from {@code sourceSide} over the other side. Blocks after it are shifted so
     * that several changes can be applied in a row; the list is compared again afterwards.
     */
    protected void replaceFragment(int[] f, Side sourceSide) {
        int index = indexOf(f);
        if (index < 0) return;
        boolean fromRight = sourceSide == Side.RIGHT;
        String source = fromRight ? text2.substring(f[6], f[7]) : text1.substring(f[4], f[5]);
        int target = fromRight ? 0 : 1;
        int start = fromRight ? f[4] : f[6];
        int end = fromRight ? f[5] : f[7];
        int lineDelta = fromRight ? (f[3] - f[2]) - (f[1] - f[0]) : (f[1] - f[0]) - (f[3] - f[2]);
        int offsetDelta = source.length() - (end - start);
        contents[target].replaceString(start, end, source);
        if (fromRight) text1 = text1.substring(0, start) + source + text1.substring(end);
        else text2 = text2.substring(0, start) + source + text2.substring(end);
        fragments.remove(index);
        for (int i = index; i < fragments.size(); i++) {
            int[] g = fragments.get(i);
            if (fromRight) {
                g[0] += lineDelta; g[1] += lineDelta; g[4] += offsetDelta; g[5] += offsetDelta;
            } else {
                g[2] += lineDelta; g[3] += lineDelta; g[6] += offsetDelta; g[7] += offsetDelta;
            }
        }
        onChangesRebuilt();
        updateView();
        scheduleRediff();
    }

    private int indexOf(int[] f) {
        for (int i = 0; i < fragments.size(); i++) if (fragments.get(i) == f) return i;
        return -1;
    }

    @Override
    public void dispose() {
        if (disposed) return;
        disposed = true;
        for (Document d : listenedDocuments) d.removeDocumentListener(documentListener);
        listenedDocuments.clear();
        for (DiffViewerListener l : listeners) l.onDispose();
        listeners.clear();
    }
}
