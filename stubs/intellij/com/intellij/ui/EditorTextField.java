// Stand-in for the IntelliJ Platform: EditorTextField, a panel that hosts a real editor over a document, written from the plug-in's call sites.
package com.intellij.ui;

import com.intellij.openapi.editor.Document;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.editor.EditorFactory;
import com.intellij.openapi.editor.ex.EditorEx;
import com.intellij.openapi.project.Project;

import javax.swing.JPanel;
import java.awt.BorderLayout;
import java.awt.Dimension;
import java.util.ArrayList;
import java.util.List;

public class EditorTextField extends JPanel {
    private Document document;
    private final Project project;
    private Editor editor;
    private boolean viewer = false;
    private int preferredWidth = -1;
    private final List<EditorCustomization> customizations = new ArrayList<>();

    public EditorTextField(String text, Project project) {
        super(new BorderLayout());
        this.project = project;
        this.document = EditorFactory.getInstance().createDocument(text == null ? "" : text);
        setOpaque(false);
    }

    public EditorTextField(Document document, Project project) {
        super(new BorderLayout());
        this.project = project;
        this.document = document;
        setOpaque(false);
    }

    public EditorTextField() {
        this("", (Project) null);
    }

    void addCustomization(EditorCustomization customization) {
        customizations.add(customization);
        if (editor instanceof EditorEx) customization.customize((EditorEx) editor);
    }

    public Project getProject() {
        return project;
    }

    public Document getDocument() {
        return document;
    }

    public void setDocument(Document document) {
        if (document == this.document) return;
        this.document = document;
        if (editor != null) {
            releaseEditor();
            initEditor();
        }
    }

    public String getText() {
        return document.getText();
    }

    public void setText(String text) {
        final String value = text == null ? "" : text;
        Runnable write = () -> document.setText(value);
        // Only a write action wraps the change here; the platform's field also runs it as a
        // command, so in this stub the edit isn't recorded for undo the way it is there.
        com.intellij.openapi.application.ApplicationManager.getApplication().runWriteAction(write);
        revalidate();
        repaint();
    }

    public boolean isViewer() {
        return viewer;
    }

    public void setViewer(boolean viewer) {
        this.viewer = viewer;
        if (editor instanceof EditorEx) ((EditorEx) editor).setViewer(viewer);
    }

    /** The editor, or null while the field is not shown. */
    public Editor getEditor() {
        return editor;
    }

    public void setPreferredWidth(int width) {
        this.preferredWidth = width;
        revalidate();
    }

    @Override
    public Dimension getPreferredSize() {
        if (isPreferredSizeSet()) return super.getPreferredSize();
        Dimension d = editor == null ? estimate() : super.getPreferredSize();
        if (preferredWidth > 0) d = new Dimension(preferredWidth, d.height);
        return d;
    }

    private Dimension estimate() {
        String text = document.getText();
        java.awt.FontMetrics fm = getFontMetrics(new java.awt.Font(java.awt.Font.MONOSPACED, java.awt.Font.PLAIN, 13));
        int lines = 1, longest = 0;
        for (String line : text.split("\n", -1)) {
            longest = Math.max(longest, fm.stringWidth(line));
        }
        lines = Math.max(1, text.split("\n", -1).length);
        return new Dimension(longest + 10, lines * fm.getHeight() + 6);
    }

    private void initEditor() {
        // The editor is taken from the factory as it comes: no one-line mode is set, whereas the
        // platform's field is a single line unless told otherwise, so line handling and height can
        // differ here.
        editor = EditorFactory.getInstance().createEditor(document, project);
        if (editor instanceof EditorEx) {
            EditorEx ex = (EditorEx) editor;
            ex.setViewer(viewer);
            for (EditorCustomization c : customizations) c.customize(ex);
        }
        add(editor.getComponent(), BorderLayout.CENTER);
        revalidate();
        repaint();
    }

    private void releaseEditor() {
        if (editor != null) {
            remove(editor.getComponent());
            EditorFactory.getInstance().releaseEditor(editor);
            editor = null;
        }
    }

    @Override
    public void addNotify() {
        super.addNotify();
        if (editor == null) initEditor();
    }

    @Override
    public void removeNotify() {
        super.removeNotify();
        releaseEditor();
    }
}
