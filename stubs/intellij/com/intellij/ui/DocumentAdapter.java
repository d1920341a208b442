// Stand-in for the IntelliJ Platform: DocumentAdapter, a Swing DocumentListener funnelling every change to textChanged, written from the plug-in's call sites.
package com.intellij.ui;

import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

public abstract class DocumentAdapter implements DocumentListener {
    protected abstract void textChanged(DocumentEvent e);

    @Override public void insertUpdate(DocumentEvent e) { textChanged(e); }
    @Override public void removeUpdate(DocumentEvent e) { textChanged(e); }
    @Override public void changedUpdate(DocumentEvent e) { textChanged(e); }
}
