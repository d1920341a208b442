// Stand-in for the IntelliJ Platform: an editor as a Swing text pane over a Document, with caret, selection, scrolling, markup and inlay models, written from the plug-in's call sites.
package com.intellij.openapi.editor.impl;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.editor.*;
import com.intellij.openapi.editor.colors.EditorColorsManager;
import com.intellij.openapi.editor.colors.EditorColorsScheme;
import com.intellij.openapi.editor.colors.EditorFontType;
import com.intellij.openapi.editor.event.*;
import com.intellij.openapi.editor.ex.EditorEx;
import com.intellij.openapi.editor.ex.EditorGutterComponentEx;
import com.intellij.openapi.editor.markup.GutterIconRenderer;
import com.intellij.openapi.editor.markup.MarkupModel;
import com.intellij.openapi.editor.markup.RangeHighlighter;
import com.intellij.openapi.fileEditor.FileDocumentManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Disposer;
import com.intellij.openapi.util.Key;
import com.intellij.openapi.vfs.VirtualFile;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import javax.swing.*;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.DefaultCaret;
import javax.swing.text.Element;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledDocument;
import java.awt.*;
import java.awt.datatransfer.StringSelection;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.List;
import java.util.*;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class EditorImpl implements EditorEx {
    private final Document document;
    private final Project project;
    private final Map<Key<?>, Object> userData = new ConcurrentHashMap<>();
    private final EditorComponentImpl contentComponent;
    private final JScrollPane scrollPane;
    private final JPanel component;
    private final GutterImpl gutter;
    private final SettingsImpl settings;
    private final MarkupModelImpl markupModel;
    private final CaretModelImpl caretModel = new CaretModelImpl();
    private final SelectionModelImpl selectionModel = new SelectionModelImpl();
    private final ScrollingModelImpl scrollingModel = new ScrollingModelImpl();
    private final InlayModelImpl inlayModel = new InlayModelImpl();
    private final List<InlayImpl<?>> inlays = new CopyOnWriteArrayList<>();
    private final List<SelectionListener> selectionListeners = new CopyOnWriteArrayList<>();
    private final List<VisibleAreaListener> visibleAreaListeners = new CopyOnWriteArrayList<>();
    private final DocumentListener documentListener;
    private final Runnable markupRepaint = this::repaintLater;

    private volatile boolean disposed;
    private boolean viewer;
    private boolean oneLineMode;
    private boolean rendererMode;
    private boolean caretVisible = true;
    private boolean caretEnabled = true;
    private Color backgroundColor;
    private EditorColorsScheme colorsScheme;
    private String contextMenuGroupId = "EditorPopupMenu";
    private boolean syncingFromDocument;
    private boolean syncingFromSwing;
    private boolean blockInlaysUnsized;
    private Runnable scrollWhenSized;
    private int lastSelectionStart;
    private int lastSelectionEnd;
    private Rectangle lastVisibleArea;
    private LogicalPosition lastCaretPosition = new LogicalPosition(0, 0);
    private final List<CaretListener> caretListeners = new CopyOnWriteArrayList<>();

    private static final com.intellij.openapi.extensions.ExtensionPointName<com.intellij.openapi.editor.markup.InspectionWidgetActionProvider>
        INSPECTION_WIDGET_ACTION_PROVIDERS = com.intellij.openapi.extensions.ExtensionPointName.create("com.intellij.inspectionWidgetActionProvider");
    private javax.swing.Timer widgetTimer;

    public EditorImpl(Document document, Project project, boolean viewer) {
        this.document = document;
        this.project = project;
        this.viewer = viewer;
        this.colorsScheme = EditorColorsManager.getInstance().getGlobalScheme();
        this.settings = new SettingsImpl(this::settingsChanged);
        this.markupModel = new MarkupModelImpl(document);
        markupModel.addChangeListener(markupRepaint);

        contentComponent = new EditorComponentImpl(this);
        contentComponent.setFont(colorsScheme.getFont(EditorFontType.PLAIN));
        contentComponent.setText(document.getText());
        contentComponent.setEditable(!viewer && document.isWritable());
        contentComponent.setCaretPosition(0);

        gutter = new GutterImpl();
        scrollPane = new JScrollPane(contentComponent) {
            @Override
            public Dimension getPreferredSize() { // as the platform's editor: a shown horizontal scroll bar is added below the text, not laid over its last line
                Dimension size = super.getPreferredSize();
                if (!isPreferredSizeSet() && getHorizontalScrollBar().isVisible()) size.height += getHorizontalScrollBar().getPreferredSize().height;
                return size;
            }

            @Override
            protected JViewport createViewport() { // the view never starts above the viewport: JViewport.scrollRectToVisible leaves a negative y unclamped when the gutter's layout has invalidated the text again
                return new JViewport() {
                    @Override
                    public void setViewPosition(Point p) {
                        super.setViewPosition(p.y < 0 ? new Point(p.x, 0) : p);
                    }
                };
            }
        };
        scrollPane.setRowHeaderView(gutter);
        scrollPane.setCorner(JScrollPane.LOWER_RIGHT_CORNER, new JPanel());
        scrollPane.getVerticalScrollBar().setUnitIncrement(16);
        component = new JPanel(new BorderLayout());
        component.add(scrollPane, BorderLayout.CENTER);
        if (project != null && getVirtualFile() != null) addInspectionWidget();

        contentComponent.getDocument().addDocumentListener(new javax.swing.event.DocumentListener() {
            @Override
            public void insertUpdate(javax.swing.event.DocumentEvent e) {
                fromSwing(e, true);
            }

            @Override
            public void removeUpdate(javax.swing.event.DocumentEvent e) {
                fromSwing(e, false);
            }

            @Override
            public void changedUpdate(javax.swing.event.DocumentEvent e) {
            }
        });
        documentListener = new DocumentListener() {
            @Override
            public void documentChanged(DocumentEvent event) {
                fromDocument(event);
            }
        };
        if (document instanceof DocumentImpl) ((DocumentImpl) document).addPriorityDocumentListener(documentListener);
        else document.addDocumentListener(documentListener);

        contentComponent.addCaretListener(this::caretMoved);
        // The copy shortcut runs the editor's copy action, as the keymap binds it.
        contentComponent.getInputMap().put(javax.swing.KeyStroke.getKeyStroke(java.awt.event.KeyEvent.VK_C, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()), "EditorCopy");
        contentComponent.getActionMap().put("EditorCopy", new javax.swing.AbstractAction() {
            @Override
            public void actionPerformed(java.awt.event.ActionEvent e) {
                com.intellij.openapi.editor.actionSystem.EditorActionManager.getInstance().getActionHandler("EditorCopy")
                    .execute(EditorImpl.this, null, com.intellij.ide.DataManager.getInstance().getDataContext(contentComponent));
            }
        });
        scrollPane.getViewport().addChangeListener(e -> fireVisibleAreaChanged());
        contentComponent.addKeyListener(new KeyAdapter() {
            @Override
            public void keyTyped(KeyEvent e) {
                char c = e.getKeyChar();
                if (c == KeyEvent.CHAR_UNDEFINED || Character.isISOControl(c) || !contentComponent.isEditable()) return;
                SwingUtilities.invokeLater(() -> EditorTypingHooks.charTyped(EditorImpl.this, c));
            }

            @Override
            public void keyPressed(KeyEvent e) {
                if (e.getKeyCode() == KeyEvent.VK_ENTER && e.isAltDown()) {
                    e.consume();
                    EditorTypingHooks.showIntentions(EditorImpl.this);
                } else if (e.getKeyCode() == KeyEvent.VK_SPACE && e.isControlDown()) {
                    e.consume();
                    EditorTypingHooks.showCompletion(EditorImpl.this);
                }
            }
        });
        contentComponent.addMouseListener(new MouseAdapter() {
            @Override
            public void mousePressed(MouseEvent e) {
                maybeShowPopup(e);
            }

            @Override
            public void mouseReleased(MouseEvent e) {
                maybeShowPopup(e);
            }
        });
        settingsChanged();
    }

    // ---- document <-> Swing text synchronisation ----

    private void fromSwing(javax.swing.event.DocumentEvent e, boolean insert) {
        if (syncingFromDocument) return;
        syncingFromSwing = true;
        try {
            if (insert) {
                String text = contentComponent.getDocument().getText(e.getOffset(), e.getLength());
                document.insertString(e.getOffset(), text);
            } else {
                document.deleteString(e.getOffset(), e.getOffset() + e.getLength());
            }
        } catch (BadLocationException ex) {
            SwingUtilities.invokeLater(this::resync);
        } catch (RuntimeException ex) {
            SwingUtilities.invokeLater(this::resync);
        } finally {
            syncingFromSwing = false;
        }
        // Swing's document can't be changed while it tells its listeners of this edit: the inlays are laid out after it.
        SwingUtilities.invokeLater(this::layoutBlockInlays);
    }

    private void fromDocument(DocumentEvent event) {
        if (syncingFromSwing || disposed) return;
        if (!SwingUtilities.isEventDispatchThread()) {
            SwingUtilities.invokeLater(this::resync);
            return;
        }
        javax.swing.text.Document swing = contentComponent.getDocument();
        int expectedOldLength = document.getTextLength() - event.getNewLength() + event.getOldLength();
        if (swing.getLength() != expectedOldLength) {
            resync();
            return;
        }
        // As on the platform, an edit after the caret leaves the caret and the view where they are: Swing's caret
        // would scroll itself into view after a removal.
        javax.swing.text.Caret caret = contentComponent.getCaret();
        boolean afterCaret = caret instanceof DefaultCaret && event.getOffset() > Math.max(caret.getDot(), caret.getMark());
        int updatePolicy = afterCaret ? ((DefaultCaret)caret).getUpdatePolicy() : 0;
        if (afterCaret) ((DefaultCaret)caret).setUpdatePolicy(DefaultCaret.NEVER_UPDATE);
        syncingFromDocument = true;
        try {
            if (event.getOldLength() > 0) swing.remove(event.getOffset(), event.getOldLength());
            if (event.getNewLength() > 0) swing.insertString(event.getOffset(), event.getNewFragment().toString(), null);
        } catch (BadLocationException ex) {
            syncingFromDocument = false;
            resync();
        } finally {
            syncingFromDocument = false;
            if (afterCaret) ((DefaultCaret)caret).setUpdatePolicy(updatePolicy);
        }
        contentComponent.setEditable(!viewer && document.isWritable());
        inlaysChanged();
    }

    /** Replaces the Swing text with the document's text when the two differ. */
    private void resync() {
        if (disposed) return;
        String text = document.getText();
        try {
            javax.swing.text.Document swing = contentComponent.getDocument();
            if (!swing.getText(0, swing.getLength()).equals(text)) {
                int caret = Math.min(contentComponent.getCaretPosition(), text.length());
                syncingFromDocument = true;
                try {
                    swing.remove(0, swing.getLength());
                    swing.insertString(0, text, null);
                } finally {
                    syncingFromDocument = false;
                }
                contentComponent.setCaretPosition(caret);
            }
        } catch (BadLocationException ignored) {
        }
        inlaysChanged();
    }

    private void settingsChanged() {
        contentComponent.getCaret().setBlinkRate(settings.isBlinkCaret() ? 500 : 0);
        gutter.setVisible(settings.isLineNumbersShown() || settings.isLineMarkerAreaShown());
        gutter.revalidate();
        contentComponent.revalidate();
        contentComponent.repaint();
    }

    private void repaintLater() {
        SwingUtilities.invokeLater(() -> {
            contentComponent.repaint();
            gutter.repaint();
        });
    }

    private void maybeShowPopup(MouseEvent e) {
        if (!e.isPopupTrigger() || contextMenuGroupId == null) return;
        EditorTypingHooks.showContextMenu(this, contextMenuGroupId, e);
    }

    // ---- events ----

    private void caretMoved(javax.swing.event.CaretEvent e) {
        LogicalPosition position = caretModel.getLogicalPosition();
        if (!position.equals(lastCaretPosition)) {
            com.intellij.openapi.editor.event.CaretEvent event =
                new com.intellij.openapi.editor.event.CaretEvent(caretModel.getPrimaryCaret(), lastCaretPosition, position);
            lastCaretPosition = position;
            List<CaretListener> all = new ArrayList<>(caretListeners);
            all.addAll(EditorFactoryImpl.INSTANCE.getEventMulticaster().caretListeners);
            for (CaretListener listener : all) {
                try {
                    listener.caretPositionChanged(event);
                } catch (Throwable t) {
                    t.printStackTrace();
                }
            }
        }
        int start = contentComponent.getSelectionStart();
        int end = contentComponent.getSelectionEnd();
        if (start == end) {
            start = end = 0;
        }
        if (start != lastSelectionStart || end != lastSelectionEnd) {
            SelectionEvent event = new SelectionEvent(this, lastSelectionStart, lastSelectionEnd, start, end);
            lastSelectionStart = start;
            lastSelectionEnd = end;
            List<SelectionListener> all = new ArrayList<>(selectionListeners);
            all.addAll(EditorFactoryImpl.INSTANCE.getEventMulticaster().selectionListeners);
            for (SelectionListener listener : all) {
                try {
                    listener.selectionChanged(event);
                } catch (Throwable t) {
                    t.printStackTrace();
                }
            }
        }
        gutter.repaint();
    }

    private void fireVisibleAreaChanged() {
        Rectangle area = scrollingModel.getVisibleArea();
        if (area.equals(lastVisibleArea)) return;
        VisibleAreaEvent event = new VisibleAreaEvent(this, lastVisibleArea, area);
        lastVisibleArea = area;
        List<VisibleAreaListener> all = new ArrayList<>(visibleAreaListeners);
        all.addAll(EditorFactoryImpl.INSTANCE.getEventMulticaster().visibleAreaListeners);
        for (VisibleAreaListener listener : all) {
            try {
                listener.visibleAreaChanged(event);
            } catch (Throwable t) {
                t.printStackTrace();
            }
        }
    }

    // ---- inlays ----

    List<InlayImpl<?>> allInlays() {
        return inlays;
    }

    void removeInlay(InlayImpl<?> inlay) {
        inlays.remove(inlay);
        if (inlay.getRenderer() instanceof EditorEmbeddedComponentManager.ComponentRenderer) {
            ((EditorEmbeddedComponentManager.ComponentRenderer) inlay.getRenderer()).removed(this);
        }
        inlaysChanged();
    }

    private <T extends EditorCustomElementRenderer> InlayImpl<T> addInlay(int offset, Inlay.Placement placement, boolean relates, int priority, T renderer) {
        if (disposed) return null;
        int clamped = Math.max(0, Math.min(offset, document.getTextLength()));
        InlayImpl<T> inlay = new InlayImpl<>(this, clamped, placement, relates, priority, renderer);
        if (document instanceof DocumentImpl) RangeMarkerHolder.track((DocumentImpl) document, inlay);
        inlays.add(inlay);
        inlaysChanged();
        return inlay;
    }

    /** Lays out block inlays again (line spacing) and repaints, on the EDT (later while a typed edit reaches the document). */
    void inlaysChanged() {
        if (SwingUtilities.isEventDispatchThread() && !syncingFromSwing) layoutBlockInlays();
        else SwingUtilities.invokeLater(this::layoutBlockInlays);
    }

    private int lineOf(int offset) {
        int length = document.getTextLength();
        if (length == 0) return 0;
        return document.getLineNumber(Math.min(offset, length));
    }

    private void layoutBlockInlays() {
        if (disposed) return;
        StyledDocument swing = contentComponent.getStyledDocument();
        Element root = swing.getDefaultRootElement();
        Map<Integer, int[]> spaces = new HashMap<>();
        boolean unsized = false;
        for (InlayImpl<?> inlay : inlays) {
            if (!inlay.isValid()) continue;
            Inlay.Placement p = inlay.getPlacement();
            if (p != Inlay.Placement.ABOVE_LINE && p != Inlay.Placement.BELOW_LINE) continue;
            int line = lineOf(inlay.getOffset());
            int[] s = spaces.computeIfAbsent(line, k -> new int[2]);
            s[p == Inlay.Placement.ABOVE_LINE ? 0 : 1] += inlay.getHeightInPixels();
            unsized |= inlay.getHeightInPixels() == 0;
        }
        boolean wasSyncing = syncingFromDocument;
        syncingFromDocument = true;
        try {
            // Every line: a line split from a spaced one (Enter at its end) takes the spacing along in Swing's document.
            for (int line = 0; line < root.getElementCount(); line++) {
                int[] s = spaces.getOrDefault(line, new int[2]);
                Element paragraph = root.getElement(line);
                AttributeSet current = paragraph.getAttributes();
                if (StyleConstants.getSpaceAbove(current) == s[0] && StyleConstants.getSpaceBelow(current) == s[1]) continue;
                SimpleAttributeSet attributes = new SimpleAttributeSet();
                StyleConstants.setSpaceAbove(attributes, s[0]);
                StyleConstants.setSpaceBelow(attributes, s[1]);
                swing.setParagraphAttributes(paragraph.getStartOffset(), 0, attributes, false);
            }
        } finally {
            syncingFromDocument = wasSyncing;
        }
        contentComponent.revalidate();
        updateInlayBounds();
        contentComponent.repaint();
        gutter.revalidate();
        gutter.repaint();
        blockInlaysUnsized = unsized;
        if (!unsized && scrollWhenSized != null) {
            SwingUtilities.invokeLater(scrollWhenSized); // once the text is laid out with the inlays' space
            scrollWhenSized = null;
        }
    }

    /** Works out where each inlay is drawn, from the text component's layout. */
    void updateInlayBounds() {
        Map<Integer, Integer> aboveUsed = new HashMap<>();
        Map<Integer, Integer> belowUsed = new HashMap<>();
        List<InlayImpl<?>> sorted = new ArrayList<>(inlays);
        sorted.sort(Comparator.comparingInt((InlayImpl<?> i) -> -i.getPriority()));
        Element root = contentComponent.getStyledDocument().getDefaultRootElement();
        Insets insets = contentComponent.getInsets();
        for (InlayImpl<?> inlay : sorted) {
            Rectangle bounds = null;
            try {
                int offset = Math.min(inlay.getOffset(), contentComponent.getDocument().getLength());
                switch (inlay.getPlacement()) {
                    case ABOVE_LINE: {
                        int line = lineOf(offset);
                        if (line >= root.getElementCount()) break;
                        Element paragraph = root.getElement(line);
                        Rectangle2D r = contentComponent.modelToView2D(paragraph.getStartOffset());
                        if (r == null) break;
                        int space = (int) StyleConstants.getSpaceAbove(paragraph.getAttributes());
                        int used = aboveUsed.getOrDefault(line, 0);
                        int h = inlay.getHeightInPixels();
                        bounds = new Rectangle(insets.left, (int) r.getY() - space + used, inlay.getWidthInPixels(), h);
                        aboveUsed.put(line, used + h);
                        break;
                    }
                    case BELOW_LINE: {
                        int line = lineOf(offset);
                        if (line >= root.getElementCount()) break;
                        Element paragraph = root.getElement(line);
                        int end = Math.max(paragraph.getStartOffset(), paragraph.getEndOffset() - 1);
                        Rectangle2D r = contentComponent.modelToView2D(Math.min(end, contentComponent.getDocument().getLength()));
                        if (r == null) break;
                        int used = belowUsed.getOrDefault(line, 0);
                        int h = inlay.getHeightInPixels();
                        bounds = new Rectangle(insets.left, (int) (r.getY() + r.getHeight()) + used, inlay.getWidthInPixels(), h);
                        belowUsed.put(line, used + h);
                        break;
                    }
                    case INLINE: {
                        Rectangle2D r = contentComponent.modelToView2D(offset);
                        if (r == null) break;
                        bounds = new Rectangle((int) r.getX(), (int) r.getY(), inlay.getWidthInPixels(), (int) r.getHeight());
                        break;
                    }
                    case AFTER_LINE_END: {
                        int line = lineOf(offset);
                        int lineEnd = document.getTextLength() == 0 ? 0 : document.getLineEndOffset(line);
                        Rectangle2D r = contentComponent.modelToView2D(Math.min(lineEnd, contentComponent.getDocument().getLength()));
                        if (r == null) break;
                        bounds = new Rectangle((int) r.getX() + 4, (int) r.getY(), inlay.getWidthInPixels(), (int) r.getHeight());
                        break;
                    }
                }
            } catch (Exception ignored) {
            }
            inlay.setBounds(bounds);
            if (inlay.getRenderer() instanceof EditorEmbeddedComponentManager.ComponentRenderer) {
                ((EditorEmbeddedComponentManager.ComponentRenderer) inlay.getRenderer()).place(this, bounds);
            }
        }
    }

    List<RangeHighlighter> allHighlightersForPaint() {
        List<RangeHighlighter> result = new ArrayList<>(Arrays.asList(markupModel.getAllHighlighters()));
        MarkupModel documentModel = DocumentMarkupModel.forDocument(document, project, false);
        if (documentModel != null) result.addAll(Arrays.asList(documentModel.getAllHighlighters()));
        result.sort(Comparator.comparingInt(RangeHighlighter::getLayer));
        return result;
    }

    // ---- Editor ----

    @Override
    public Document getDocument() {
        return document;
    }

    @Override
    public Project getProject() {
        return project;
    }

    @Override
    public boolean isDisposed() {
        return disposed;
    }

    /** The inspection widget: the actions the providers give this editor, at its top right, updated while shown. */
    private void addInspectionWidget() {
        JPanel widget = new JPanel(new FlowLayout(FlowLayout.RIGHT, 2, 0));
        List<com.intellij.openapi.actionSystem.impl.ActionButton> buttons = new ArrayList<>();
        INSPECTION_WIDGET_ACTION_PROVIDERS.forEachExtensionSafe(provider -> {
            AnAction action = provider.createAction(this);
            if (action == null) return;
            com.intellij.openapi.actionSystem.impl.ActionButton button = new com.intellij.openapi.actionSystem.impl.ActionButton(
                action, null, "EditorInspectionsToolbar", new Dimension(22, 22));
            buttons.add(button);
            widget.add(button);
        });
        if (buttons.isEmpty()) return;
        component.add(widget, BorderLayout.NORTH);
        widgetTimer = new javax.swing.Timer(500, e -> {
            if (component.isShowing()) buttons.forEach(com.intellij.openapi.actionSystem.impl.ActionButton::update);
        });
        widgetTimer.start();
    }

    /** Called by the editor factory when the editor is released. */
    public void release() {
        if (disposed) return;
        disposed = true;
        if (widgetTimer != null) widgetTimer.stop();
        document.removeDocumentListener(documentListener);
        markupModel.removeChangeListener(markupRepaint);
        for (InlayImpl<?> inlay : new ArrayList<>(inlays)) {
            if (inlay.getRenderer() instanceof EditorEmbeddedComponentManager.ComponentRenderer) {
                ((EditorEmbeddedComponentManager.ComponentRenderer) inlay.getRenderer()).removed(this);
            }
        }
        inlays.clear();
    }

    @Override
    public boolean isViewer() {
        return viewer;
    }

    @Override
    public void setViewer(boolean isViewer) {
        viewer = isViewer;
        contentComponent.setEditable(!viewer && document.isWritable());
    }

    @Override
    public boolean isOneLineMode() {
        return oneLineMode;
    }

    @Override
    public void setOneLineMode(boolean isOneLineMode) {
        oneLineMode = isOneLineMode;
    }

    @Override
    public boolean isRendererMode() {
        return rendererMode;
    }

    @Override
    public void setRendererMode(boolean isRendererMode) {
        rendererMode = isRendererMode;
    }

    @Override
    public boolean isCaretVisible() {
        return caretVisible;
    }

    @Override
    public void setCaretVisible(boolean isCaretShown) {
        caretVisible = isCaretShown;
        contentComponent.getCaret().setVisible(isCaretShown);
        if (!isCaretShown) contentComponent.setCaretColor(new Color(0, 0, 0, 0));
        else contentComponent.setCaretColor(null);
    }

    @Override
    public boolean isCaretEnabled() {
        return caretEnabled;
    }

    @Override
    public void setCaretEnabled(boolean enabled) {
        caretEnabled = enabled;
    }

    @Override
    public JComponent getComponent() {
        return component;
    }

    @Override
    public JComponent getContentComponent() {
        return contentComponent;
    }

    @Override
    public JScrollPane getScrollPane() {
        return scrollPane;
    }

    @Override
    public EditorGutterComponentEx getGutterComponentEx() {
        return gutter;
    }

    @Override
    public CaretModel getCaretModel() {
        return caretModel;
    }

    @Override
    public SelectionModel getSelectionModel() {
        return selectionModel;
    }

    @Override
    public ScrollingModel getScrollingModel() {
        return scrollingModel;
    }

    @Override
    public MarkupModel getMarkupModel() {
        return markupModel;
    }

    @Override
    public InlayModel getInlayModel() {
        return inlayModel;
    }

    @Override
    public EditorSettings getSettings() {
        return settings;
    }

    @Override
    public EditorColorsScheme getColorsScheme() {
        return colorsScheme;
    }

    @Override
    public void setColorsScheme(EditorColorsScheme scheme) {
        colorsScheme = scheme;
        contentComponent.setFont(scheme.getFont(EditorFontType.PLAIN));
        contentComponent.setForeground(scheme.getDefaultForeground());
        inlaysChanged();
    }

    @Override
    public Color getBackgroundColor() {
        return backgroundColor != null ? backgroundColor : colorsScheme.getDefaultBackground();
    }

    @Override
    public void setBackgroundColor(Color color) {
        backgroundColor = color;
        contentComponent.repaint();
    }

    @Override
    public String getContextMenuGroupId() {
        return contextMenuGroupId;
    }

    @Override
    public void setContextMenuGroupId(String groupId) {
        contextMenuGroupId = groupId;
    }

    @Override
    public FontMetrics getFontMetrics(int fontType) {
        Font base = colorsScheme.getFont(EditorFontType.PLAIN);
        return contentComponent.getFontMetrics(base.deriveFont(fontType));
    }

    @Override
    public com.intellij.ide.CopyProvider getCopyProvider() {
        return new com.intellij.ide.CopyProvider() {
            @Override
            public void performCopy(com.intellij.openapi.actionSystem.DataContext dataContext) {
                com.intellij.openapi.editor.actionSystem.EditorActionManager.getInstance().getActionHandler("EditorCopy")
                    .execute(EditorImpl.this, null, dataContext);
            }

            public boolean isCopyEnabled(com.intellij.openapi.actionSystem.DataContext dataContext) {
                return true;
            }

            public boolean isCopyVisible(com.intellij.openapi.actionSystem.DataContext dataContext) {
                return true;
            }
        };
    }

    @Override
    public int getLineHeight() {
        return contentComponent.getFontMetrics(contentComponent.getFont()).getHeight();
    }

    @Override
    public VirtualFile getVirtualFile() {
        return FileDocumentManager.getInstance().getFile(document);
    }

    private int clampOffset(int offset) {
        return Math.max(0, Math.min(offset, document.getTextLength()));
    }

    @Override
    public LogicalPosition offsetToLogicalPosition(int offset) {
        int o = clampOffset(offset);
        if (document.getTextLength() == 0) return new LogicalPosition(0, 0);
        int line = document.getLineNumber(o);
        return new LogicalPosition(line, o - document.getLineStartOffset(line));
    }

    @Override
    public VisualPosition offsetToVisualPosition(int offset) {
        LogicalPosition p = offsetToLogicalPosition(offset);
        return new VisualPosition(p.line, p.column);
    }

    @Override
    public int logicalPositionToOffset(LogicalPosition pos) {
        int length = document.getTextLength();
        if (length == 0) return 0;
        int lineCount = Math.max(1, document.getLineCount());
        if (pos.line >= lineCount) {
            return document.getText().endsWith("\n") && pos.line == lineCount ? length : length;
        }
        int start = document.getLineStartOffset(pos.line);
        int end = document.getLineEndOffset(pos.line);
        return Math.min(start + pos.column, end);
    }

    @Override
    public VisualPosition logicalToVisualPosition(LogicalPosition logicalPos) {
        // Logical and visual positions map one to one in this stub, here and in
        // offsetToVisualPosition and visualToLogicalPosition, so a line and column never shift; on
        // the platform, folded regions and soft wraps make the two differ.
        return new VisualPosition(logicalPos.line, logicalPos.column);
    }

    @Override
    public LogicalPosition visualToLogicalPosition(VisualPosition visiblePos) {
        return new LogicalPosition(visiblePos.line, visiblePos.column);
    }

    @Override
    public LogicalPosition xyToLogicalPosition(Point p) {
        int offset = contentComponent.viewToModel2D(p);
        return offsetToLogicalPosition(offset < 0 ? 0 : offset);
    }

    @Override
    public VisualPosition xyToVisualPosition(Point p) {
        LogicalPosition l = xyToLogicalPosition(p);
        return new VisualPosition(l.line, l.column);
    }

    @Override
    public Point offsetToXY(int offset) {
        try {
            Rectangle2D r = contentComponent.modelToView2D(Math.min(clampOffset(offset), contentComponent.getDocument().getLength()));
            if (r != null) return new Point((int) r.getX(), (int) r.getY());
        } catch (BadLocationException ignored) {
        }
        return new Point(0, lineOf(offset) * getLineHeight());
    }

    @Override
    public Point logicalPositionToXY(LogicalPosition pos) {
        return offsetToXY(logicalPositionToOffset(pos));
    }

    @Override
    public Point visualPositionToXY(VisualPosition visible) {
        return logicalPositionToXY(visualToLogicalPosition(visible));
    }

    @Override
    public Point2D visualPositionToPoint2D(VisualPosition visible) {
        Point p = visualPositionToXY(visible);
        return new Point2D.Double(p.x, p.y);
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> T getUserData(Key<T> key) {
        return (T) userData.get(key);
    }

    @Override
    public <T> void putUserData(Key<T> key, T value) {
        if (value == null) userData.remove(key);
        else userData.put(key, value);
    }

    /** Runs {@code action} on the EDT, now if already there. */
    private static void onEdt(Runnable action) {
        if (SwingUtilities.isEventDispatchThread()) action.run();
        else {
            try {
                SwingUtilities.invokeAndWait(action);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }
    }

    @Override
    public String toString() {
        VirtualFile file = getVirtualFile();
        return "EditorImpl[" + (file != null ? file.getPath() : document) + "]";
    }

    // ---- models ----

    private final class CaretImpl implements Caret {
        @Override
        public Editor getEditor() {
            return EditorImpl.this;
        }

        @Override
        public int getOffset() {
            return Math.min(contentComponent.getCaretPosition(), document.getTextLength());
        }

        @Override
        public void moveToOffset(int offset) {
            onEdt(() -> {
                resyncIfNeeded();
                int target = Math.min(clampOffset(offset), contentComponent.getDocument().getLength());
                int start = contentComponent.getSelectionStart();
                int end = contentComponent.getSelectionEnd();
                // As on the platform, the caret moved to an end of the selection keeps the selection.
                if (start != end && (target == start || target == end)) {
                    contentComponent.setCaretPosition(target == start ? end : start);
                    contentComponent.moveCaretPosition(target);
                } else {
                    contentComponent.setCaretPosition(target);
                }
            });
        }

        @Override
        public void moveToLogicalPosition(LogicalPosition pos) {
            moveToOffset(logicalPositionToOffset(pos));
        }

        @Override
        public LogicalPosition getLogicalPosition() {
            return offsetToLogicalPosition(getOffset());
        }

        @Override
        public boolean hasSelection() {
            return selectionModel.hasSelection();
        }

        @Override
        public int getSelectionStart() {
            return selectionModel.getSelectionStart();
        }

        @Override
        public int getSelectionEnd() {
            return selectionModel.getSelectionEnd();
        }

        @Override
        public String getSelectedText() {
            return selectionModel.getSelectedText();
        }

        @Override
        public void setSelection(int startOffset, int endOffset) {
            selectionModel.setSelection(startOffset, endOffset);
        }

        @Override
        public void removeSelection() {
            selectionModel.removeSelection();
        }

        @Override
        public boolean isValid() {
            return !disposed;
        }
    }

    private void resyncIfNeeded() {
        if (contentComponent.getDocument().getLength() != document.getTextLength()) resync();
    }

    private final class CaretModelImpl implements CaretModel {
        private final CaretImpl caret = new CaretImpl();

        @Override
        public int getOffset() {
            return caret.getOffset();
        }

        @Override
        public void moveToOffset(int offset) {
            caret.moveToOffset(offset);
        }

        @Override
        public void moveToLogicalPosition(LogicalPosition pos) {
            caret.moveToLogicalPosition(pos);
        }

        @Override
        public LogicalPosition getLogicalPosition() {
            return caret.getLogicalPosition();
        }

        @Override
        public Caret getPrimaryCaret() {
            return caret;
        }

        @Override
        public Caret getCurrentCaret() {
            return caret;
        }

        @Override
        public List<Caret> getAllCarets() {
            // This stub has exactly one caret, so this list always holds a single element and
            // getPrimaryCaret and getCurrentCaret return that same caret, unlike the platform,
            // where an editor can have several carets.
            return Collections.singletonList(caret);
        }

        @Override
        public List<CaretState> getCaretsAndSelections() {
            LogicalPosition position = caret.getLogicalPosition();
            LogicalPosition start = offsetToLogicalPosition(selectionModel.getSelectionStart());
            LogicalPosition end = offsetToLogicalPosition(selectionModel.getSelectionEnd());
            return Collections.singletonList(new CaretState(position, start, end));
        }

        @Override
        public void addCaretListener(CaretListener listener) {
            caretListeners.add(listener);
        }

        @Override
        public void removeCaretListener(CaretListener listener) {
            caretListeners.remove(listener);
        }

        @Override
        public void setCaretsAndSelections(List<? extends CaretState> caretStates) {
            // Only the first caret state is applied, and any later ones are ignored, whereas the
            // platform creates one caret for each state it is given.
            if (caretStates.isEmpty()) return;
            CaretState state = caretStates.get(0);
            if (state.getSelectionStart() != null && state.getSelectionEnd() != null) {
                int start = logicalPositionToOffset(state.getSelectionStart());
                int end = logicalPositionToOffset(state.getSelectionEnd());
                if (start != end) selectionModel.setSelection(start, end);
                else selectionModel.removeSelection();
            } else {
                selectionModel.removeSelection();
            }
            if (state.getCaretPosition() != null) {
                int offset = logicalPositionToOffset(state.getCaretPosition());
                if (!selectionModel.hasSelection()) caret.moveToOffset(offset);
            }
        }
    }

    private final class SelectionModelImpl implements SelectionModel {
        @Override
        public int getSelectionStart() {
            int start = contentComponent.getSelectionStart();
            int end = contentComponent.getSelectionEnd();
            return start == end ? caret() : Math.min(start, document.getTextLength());
        }

        @Override
        public int getSelectionEnd() {
            int start = contentComponent.getSelectionStart();
            int end = contentComponent.getSelectionEnd();
            return start == end ? caret() : Math.min(end, document.getTextLength());
        }

        private int caret() {
            return caretModel.getOffset();
        }

        @Override
        public VisualPosition getSelectionStartPosition() {
            return hasSelection() ? offsetToVisualPosition(getSelectionStart()) : null;
        }

        @Override
        public VisualPosition getSelectionEndPosition() {
            return hasSelection() ? offsetToVisualPosition(getSelectionEnd()) : null;
        }

        @Override
        public String getSelectedText() {
            if (!hasSelection()) return null;
            String text = document.getText();
            return text.substring(getSelectionStart(), Math.min(getSelectionEnd(), text.length()));
        }

        @Override
        public boolean hasSelection() {
            return contentComponent.getSelectionStart() != contentComponent.getSelectionEnd();
        }

        @Override
        public void setSelection(int startOffset, int endOffset) {
            onEdt(() -> {
                resyncIfNeeded();
                int length = contentComponent.getDocument().getLength();
                contentComponent.setCaretPosition(Math.max(0, Math.min(startOffset, length)));
                contentComponent.moveCaretPosition(Math.max(0, Math.min(endOffset, length)));
            });
        }

        @Override
        public void removeSelection() {
            onEdt(() -> {
                int caret = contentComponent.getCaretPosition();
                contentComponent.setSelectionStart(caret);
                contentComponent.setSelectionEnd(caret);
            });
        }

        @Override
        public void selectLineAtCaret() {
            if (document.getTextLength() == 0) return;
            int line = document.getLineNumber(caret());
            int end = line + 1 < document.getLineCount() ? document.getLineStartOffset(line + 1) : document.getLineEndOffset(line);
            setSelection(document.getLineStartOffset(line), end);
        }

        @Override
        public void addSelectionListener(SelectionListener listener) {
            selectionListeners.add(listener);
        }

        @Override
        public void removeSelectionListener(SelectionListener listener) {
            selectionListeners.remove(listener);
        }
    }

    private final class ScrollingModelImpl implements ScrollingModel {
        @Override
        public Rectangle getVisibleArea() {
            return new Rectangle(scrollPane.getViewport().getViewRect());
        }

        @Override
        public Rectangle getVisibleAreaOnScrollingFinished() {
            // The current view rectangle is returned even while a scroll is under way, unlike the
            // platform, which gives the area the view will show once an animated scroll has ended.
            return getVisibleArea();
        }

        @Override
        public void scrollToCaret(ScrollType scrollType) {
            scrollTo(caretModel.getLogicalPosition(), scrollType);
        }

        @Override
        public void scrollTo(LogicalPosition pos, ScrollType scrollType) {
            Runnable work = () -> {
                scrollPane.validate(); // the target is worked out on the editor as laid out, not against a view that validating moves
                Point p = logicalPositionToXY(pos);
                Rectangle view = scrollPane.getViewport().getViewRect();
                int lineHeight = getLineHeight();
                Rectangle target;
                if (scrollType == ScrollType.CENTER || scrollType == ScrollType.CENTER_UP || scrollType == ScrollType.CENTER_DOWN) {
                    int y = Math.max(0, p.y - view.height / 2);
                    target = new Rectangle(view.x, y, view.width, view.height);
                } else {
                    target = new Rectangle(Math.max(0, p.x - 4), p.y, 8, lineHeight);
                }
                contentComponent.scrollRectToVisible(target);
            };
            // As on the platform, the scroll is to the editor laid out: a block inlay whose renderer has no size yet (a component sized later) is waited for.
            if (SwingUtilities.isEventDispatchThread() && blockInlaysUnsized) scrollWhenSized = work;
            else if (SwingUtilities.isEventDispatchThread()) work.run();
            else SwingUtilities.invokeLater(work);
        }

        @Override
        public int getVerticalScrollOffset() {
            return scrollPane.getViewport().getViewPosition().y;
        }

        @Override
        public int getHorizontalScrollOffset() {
            return scrollPane.getViewport().getViewPosition().x;
        }

        @Override
        public void scrollVertically(int scrollOffset) {
            Point p = scrollPane.getViewport().getViewPosition();
            scrollPane.getViewport().setViewPosition(new Point(p.x, Math.max(0, scrollOffset)));
        }

        @Override
        public void scrollHorizontally(int scrollOffset) {
            Point p = scrollPane.getViewport().getViewPosition();
            scrollPane.getViewport().setViewPosition(new Point(Math.max(0, scrollOffset), p.y));
        }

        @Override
        public void addVisibleAreaListener(VisibleAreaListener listener) {
            visibleAreaListeners.add(listener);
        }

        @Override
        public void addVisibleAreaListener(VisibleAreaListener listener, Disposable disposable) {
            visibleAreaListeners.add(listener);
            Disposer.register(disposable, () -> visibleAreaListeners.remove(listener));
        }

        @Override
        public void removeVisibleAreaListener(VisibleAreaListener listener) {
            visibleAreaListeners.remove(listener);
        }
    }

    private final class InlayModelImpl implements InlayModel {
        @Override
        public <T extends EditorCustomElementRenderer> Inlay<T> addInlineElement(int offset, T renderer) {
            return addInlineElement(offset, false, renderer);
        }

        @Override
        public <T extends EditorCustomElementRenderer> Inlay<T> addInlineElement(int offset, boolean relatesToPrecedingText, T renderer) {
            return addInlay(offset, Inlay.Placement.INLINE, relatesToPrecedingText, 0, renderer);
        }

        @Override
        public <T extends EditorCustomElementRenderer> Inlay<T> addBlockElement(int offset, boolean relatesToPrecedingText, boolean showAbove,
                                                                                          int priority, T renderer) {
            return addInlay(offset, showAbove ? Inlay.Placement.ABOVE_LINE : Inlay.Placement.BELOW_LINE, relatesToPrecedingText, priority, renderer);
        }

        @Override
        public <T extends EditorCustomElementRenderer> Inlay<T> addAfterLineEndElement(int offset, boolean relatesToPrecedingText, T renderer) {
            return addInlay(offset, Inlay.Placement.AFTER_LINE_END, relatesToPrecedingText, 0, renderer);
        }

        private List<Inlay<?>> select(int start, int end, Inlay.Placement... placements) {
            List<Inlay<?>> result = new ArrayList<>();
            List<Inlay.Placement> wanted = Arrays.asList(placements);
            for (InlayImpl<?> inlay : inlays) {
                if (!inlay.isValid() || !wanted.contains(inlay.getPlacement())) continue;
                int offset = inlay.getOffset();
                boolean inRange;
                if (inlay.getPlacement() == Inlay.Placement.INLINE) {
                    inRange = offset >= start && offset <= end;
                } else {
                    // block and after-line-end inlays belong to their whole line
                    int line = lineOf(offset);
                    int lineStart = document.getTextLength() == 0 ? 0 : document.getLineStartOffset(line);
                    int lineEnd = document.getTextLength() == 0 ? 0 : document.getLineEndOffset(line);
                    inRange = lineEnd >= start && lineStart <= end;
                }
                if (inRange) result.add(inlay);
            }
            result.sort(Comparator.comparingInt(Inlay::getOffset));
            return result;
        }

        @SuppressWarnings("unchecked")
        private <T> List<Inlay<? extends T>> ofType(List<Inlay<?>> all, Class<T> type) {
            List<Inlay<? extends T>> result = new ArrayList<>();
            for (Inlay<?> inlay : all) if (type.isInstance(inlay.getRenderer())) result.add((Inlay<? extends T>) (Inlay) inlay);
            return result;
        }

        @Override
        public List<Inlay<?>> getInlineElementsInRange(int startOffset, int endOffset) {
            return select(startOffset, endOffset, Inlay.Placement.INLINE);
        }

        @Override
        public <T> List<Inlay<? extends T>> getInlineElementsInRange(int startOffset, int endOffset, Class<T> type) {
            return ofType(getInlineElementsInRange(startOffset, endOffset), type);
        }

        @Override
        public List<Inlay<?>> getBlockElementsInRange(int startOffset, int endOffset) {
            return select(startOffset, endOffset, Inlay.Placement.ABOVE_LINE, Inlay.Placement.BELOW_LINE);
        }

        @Override
        public <T> List<Inlay<? extends T>> getBlockElementsInRange(int startOffset, int endOffset, Class<T> type) {
            return ofType(getBlockElementsInRange(startOffset, endOffset), type);
        }

        @Override
        public List<Inlay<?>> getAfterLineEndElementsInRange(int startOffset, int endOffset) {
            return select(startOffset, endOffset, Inlay.Placement.AFTER_LINE_END);
        }

        @Override
        public <T> List<Inlay<? extends T>> getAfterLineEndElementsInRange(int startOffset, int endOffset, Class<T> type) {
            return ofType(getAfterLineEndElementsInRange(startOffset, endOffset), type);
        }
    }

    /** Line numbers and gutter icons; a click on an icon runs its renderer's click action. */
    private final class GutterImpl extends EditorGutterComponentEx {
        private static final int ICON_AREA = 18;

        GutterImpl() {
            setOpaque(true);
            addMouseListener(new MouseAdapter() {
                @Override
                public void mouseClicked(MouseEvent e) {
                    GutterIconRenderer renderer = iconAt(e.getY());
                    if (renderer == null) return;
                    AnAction action = renderer.getClickAction();
                    if (action == null) return;
                    com.intellij.openapi.actionSystem.DataContext context = contentComponent::getData;
                    action.actionPerformed(AnActionEvent.createFromAnAction(action, e, "ICON_NAVIGATION", context));
                }
            });
        }

        private GutterIconRenderer iconAt(int y) {
            for (RangeHighlighter h : allHighlightersForPaint()) {
                GutterIconRenderer renderer = h.getGutterIconRenderer();
                if (renderer == null || !h.isValid()) continue;
                Rectangle r = lineRect(h.getStartOffset());
                if (r != null && y >= r.y && y < r.y + r.height) return renderer;
            }
            return null;
        }

        @Override
        public String getToolTipText(MouseEvent event) {
            GutterIconRenderer renderer = iconAt(event.getY());
            return renderer == null ? null : renderer.getTooltipText();
        }

        private Rectangle lineRect(int offset) {
            try {
                Rectangle2D r = contentComponent.modelToView2D(Math.min(offset, contentComponent.getDocument().getLength()));
                return r == null ? null : r.getBounds();
            } catch (BadLocationException e) {
                return null;
            }
        }

        private int numberWidth() {
            if (!settings.isLineNumbersShown()) return 0;
            FontMetrics fm = getFontMetrics(contentComponent.getFont());
            int digits = String.valueOf(Math.max(1, document.getLineCount())).length();
            return fm.charWidth('0') * Math.max(2, digits) + 8;
        }

        @Override
        public int getWhitespaceSeparatorOffset() {
            return numberWidth() + (settings.isLineMarkerAreaShown() ? ICON_AREA : 0);
        }

        @Override
        public Dimension getPreferredSize() {
            return new Dimension(getWhitespaceSeparatorOffset() + 4, contentComponent.getPreferredSize().height);
        }

        @Override
        protected void paintComponent(Graphics g) {
            Color background = colorsScheme.getColor(com.intellij.openapi.editor.colors.EditorColors.GUTTER_BACKGROUND);
            g.setColor(background != null ? background : getBackgroundColor());
            g.fillRect(0, 0, getWidth(), getHeight());
            Element root = contentComponent.getDocument().getDefaultRootElement();
            if (settings.isLineNumbersShown()) {
                g.setFont(contentComponent.getFont());
                Color numbers = colorsScheme.getColor(com.intellij.openapi.editor.colors.EditorColors.LINE_NUMBERS_COLOR);
                g.setColor(numbers != null ? numbers : Color.GRAY);
                FontMetrics fm = g.getFontMetrics();
                Rectangle clip = g.getClipBounds();
                for (int line = 0; line < root.getElementCount(); line++) {
                    Rectangle r = lineRect(root.getElement(line).getStartOffset());
                    if (r == null) continue;
                    if (clip != null && (r.y + r.height < clip.y || r.y > clip.y + clip.height)) continue;
                    String text = String.valueOf(line + 1);
                    g.drawString(text, numberWidth() - 4 - fm.stringWidth(text), r.y + fm.getAscent());
                }
            }
            if (settings.isLineMarkerAreaShown()) {
                for (RangeHighlighter h : allHighlightersForPaint()) {
                    GutterIconRenderer renderer = h.getGutterIconRenderer();
                    if (renderer == null || !h.isValid()) continue;
                    Rectangle r = lineRect(h.getStartOffset());
                    if (r == null) continue;
                    Icon icon = renderer.getIcon();
                    icon.paintIcon(this, g, numberWidth() + (ICON_AREA - icon.getIconWidth()) / 2, r.y + Math.max(0, (r.height - icon.getIconHeight()) / 2));
                }
            }
        }
    }
}
