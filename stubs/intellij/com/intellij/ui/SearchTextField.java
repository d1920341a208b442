// Stand-in for the IntelliJ Platform: SearchTextField, a text field with a search icon, written from the plug-in's call sites.
package com.intellij.ui;

import com.intellij.icons.AllIcons;
import com.intellij.ui.components.JBTextField;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.event.DocumentListener;
import java.awt.BorderLayout;

public class SearchTextField extends JPanel {
    private final JBTextField textEditor = new JBTextField();

    public SearchTextField() {
        super(new BorderLayout(4, 0));
        JLabel icon = new JLabel(AllIcons.Actions.Search);
        icon.setBorder(BorderFactory.createEmptyBorder(0, 4, 0, 0));
        add(icon, BorderLayout.WEST);
        add(textEditor, BorderLayout.CENTER);
        setBorder(BorderFactory.createLineBorder(JBColor.border()));
        textEditor.setBorder(BorderFactory.createEmptyBorder(2, 2, 2, 4));
        setBackground(textEditor.getBackground());
    }

    /**
     * The historyEnabled argument is ignored in this stub, which always builds the same plain
     * field, unlike IntelliJ's SearchTextField, which keeps a drop-down history of entered
     * searches when it is true.
     */
    public SearchTextField(boolean historyEnabled) {
        this();
    }

    public JBTextField getTextEditor() {
        return textEditor;
    }

    public String getText() {
        return textEditor.getText();
    }

    public void setText(String text) {
        textEditor.setText(text);
    }

    public void addDocumentListener(DocumentListener listener) {
        textEditor.getDocument().addDocumentListener(listener);
    }

    public void removeDocumentListener(DocumentListener listener) {
        textEditor.getDocument().removeDocumentListener(listener);
    }

    @Override
    public boolean requestFocusInWindow() {
        return textEditor.requestFocusInWindow();
    }

    @Override
    public void requestFocus() {
        textEditor.requestFocus();
    }
}
