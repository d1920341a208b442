// Stand-in for the IntelliJ Platform: IntegerField, a text field holding a whole number within bounds, written from the plug-in's call sites.
package com.intellij.ui.components.fields;

import com.intellij.ui.components.JBTextField;

import javax.swing.text.AbstractDocument;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.DocumentFilter;

public class IntegerField extends JBTextField {
    private final String valueName;
    private int minValue;
    private int maxValue;
    private int defaultValue;

    public IntegerField() {
        this(null, 0, Integer.MAX_VALUE);
    }

    public IntegerField(String valueName, int minValue, int maxValue) {
        super(8);
        this.valueName = valueName;
        this.minValue = minValue;
        this.maxValue = maxValue;
        this.defaultValue = Math.max(minValue, Math.min(maxValue, 0));
        setText(String.valueOf(defaultValue));
        ((AbstractDocument) getDocument()).setDocumentFilter(new DocumentFilter() {
            @Override
            public void insertString(FilterBypass fb, int offset, String string, AttributeSet attr) throws BadLocationException {
                if (allowed(string)) super.insertString(fb, offset, string, attr);
            }

            @Override
            public void replace(FilterBypass fb, int offset, int length, String text, AttributeSet attrs) throws BadLocationException {
                if (allowed(text)) super.replace(fb, offset, length, text, attrs);
            }

            private boolean allowed(String s) {
                if (s == null) return true;
                for (char c : s.toCharArray()) if (!Character.isDigit(c) && c != '-') return false;
                return true;
            }
        });
    }

    public int getMinValue() { return minValue; }
    public void setMinValue(int minValue) { this.minValue = minValue; }
    public int getDefaultValue() { return defaultValue; }
    public void setDefaultValue(int defaultValue) { this.defaultValue = defaultValue; }

    /** The number shown, clamped to the bounds; the default value when the text is not a number. */
    public int getValue() {
        try {
            int v = Integer.parseInt(getText().trim());
            return Math.max(minValue, Math.min(maxValue, v));
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    public void setValue(int value) {
        setText(String.valueOf(value));
    }
}
