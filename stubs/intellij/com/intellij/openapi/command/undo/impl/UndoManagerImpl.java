// Stand-in for the IntelliJ Platform: UndoManager over Swing undo (every text component shown gets a javax.swing.undo.UndoManager on its document) (for the stand-in host), written from the plug-in's call sites.
package com.intellij.openapi.command.undo.impl;

import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.command.undo.UndoManager;
import com.intellij.openapi.fileEditor.FileEditor;

import javax.swing.text.Document;
import javax.swing.text.JTextComponent;
import java.awt.AWTEvent;
import java.awt.Component;
import java.awt.Container;
import java.awt.GraphicsEnvironment;
import java.awt.Toolkit;
import java.awt.event.ContainerEvent;

/**
 * Unlike the platform, which groups document changes into commands, undo here is Swing's: an AWT
 * listener gives each text component added to a window a javax.swing.undo.UndoManager capped at
 * 1000 edits, none when headless, and the editor methods act on the first text component found
 * depth-first in the editor's component, running undo and redo on the EDT.
 */
public class UndoManagerImpl extends UndoManager {
    public static final String UNDO_PROPERTY = "standin.undoManager";
    private static volatile boolean installed;

    public UndoManagerImpl() {
        installTracking();
    }

    /** Tracks the documents of all text components added to any window from now on. */
    public static synchronized void installTracking() {
        if (installed || GraphicsEnvironment.isHeadless()) return;
        installed = true;
        Toolkit.getDefaultToolkit().addAWTEventListener(event -> {
            if (event instanceof ContainerEvent && event.getID() == ContainerEvent.COMPONENT_ADDED) {
                trackTree(((ContainerEvent) event).getChild());
            }
        }, AWTEvent.CONTAINER_EVENT_MASK);
    }

    private static void trackTree(Component c) {
        if (c instanceof JTextComponent) track((JTextComponent) c);
        if (c instanceof Container) {
            for (Component child : ((Container) c).getComponents()) trackTree(child);
        }
    }

    /** Gives the text component's document an undo history (kept when the document is replaced). */
    public static void track(JTextComponent text) {
        trackDocument(text.getDocument());
        if (text.getClientProperty(UNDO_PROPERTY) == null) {
            text.putClientProperty(UNDO_PROPERTY, Boolean.TRUE);
            text.addPropertyChangeListener("document", e -> {
                if (e.getNewValue() instanceof Document) trackDocument((Document) e.getNewValue());
            });
        }
    }

    public static javax.swing.undo.UndoManager trackDocument(Document document) {
        if (document == null) return null;
        Object existing = document.getProperty(UNDO_PROPERTY);
        if (existing instanceof javax.swing.undo.UndoManager) return (javax.swing.undo.UndoManager) existing;
        javax.swing.undo.UndoManager undo = new javax.swing.undo.UndoManager();
        undo.setLimit(1000);
        document.addUndoableEditListener(undo);
        document.putProperty(UNDO_PROPERTY, undo);
        return undo;
    }

    private static javax.swing.undo.UndoManager find(FileEditor editor) {
        if (editor == null) return null;
        JTextComponent text = findText(editor.getComponent());
        if (text == null) return null;
        Object undo = text.getDocument().getProperty(UNDO_PROPERTY);
        return undo instanceof javax.swing.undo.UndoManager ? (javax.swing.undo.UndoManager) undo : trackDocument(text.getDocument());
    }

    private static JTextComponent findText(Component c) {
        if (c instanceof JTextComponent) return (JTextComponent) c;
        if (c instanceof Container) {
            for (Component child : ((Container) c).getComponents()) {
                JTextComponent t = findText(child);
                if (t != null) return t;
            }
        }
        return null;
    }

    @Override
    public boolean isUndoAvailable(FileEditor editor) {
        javax.swing.undo.UndoManager undo = find(editor);
        return undo != null && undo.canUndo();
    }

    @Override
    public boolean isRedoAvailable(FileEditor editor) {
        javax.swing.undo.UndoManager undo = find(editor);
        return undo != null && undo.canRedo();
    }

    @Override
    public void undo(FileEditor editor) {
        javax.swing.undo.UndoManager undo = find(editor);
        if (undo != null && undo.canUndo()) ApplicationManager.getApplication().invokeAndWait(undo::undo);
    }

    @Override
    public void redo(FileEditor editor) {
        javax.swing.undo.UndoManager undo = find(editor);
        if (undo != null && undo.canRedo()) ApplicationManager.getApplication().invokeAndWait(undo::redo);
    }
}
