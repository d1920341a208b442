// Stand-in for the IntelliJ Platform: the settings of one editor, written from the plug-in's call sites.
package com.intellij.openapi.editor.impl;

import com.intellij.openapi.editor.EditorSettings;
import com.intellij.openapi.project.Project;
import org.jetbrains.annotations.Nullable;

public class SettingsImpl implements EditorSettings {
    private final Runnable onChange;
    private boolean lineNumbersShown = true;
    private boolean lineMarkerAreaShown = true;
    private boolean autoCodeFoldingEnabled = true;
    private boolean useSoftWraps = false;
    private boolean animatedScrolling = true;
    private boolean blinkCaret = true;
    private boolean rightMarginShown = true;
    private boolean showIntentionBulb = true;
    private boolean caretRowShown = true;
    private boolean indentGuidesShown = true;
    private boolean foldingOutlineShown = true;
    private int rightMargin = 120;
    private int tabSize = 4;
    private boolean useTabCharacter = false;

    public SettingsImpl(Runnable onChange) {
        this.onChange = onChange;
    }

    private void changed() {
        if (onChange != null) onChange.run();
    }

    @Override public boolean isLineNumbersShown() { return lineNumbersShown; }
    @Override public void setLineNumbersShown(boolean value) { lineNumbersShown = value; changed(); }
    @Override public boolean isLineMarkerAreaShown() { return lineMarkerAreaShown; }
    @Override public void setLineMarkerAreaShown(boolean value) { lineMarkerAreaShown = value; changed(); }
    @Override public boolean isAutoCodeFoldingEnabled() { return autoCodeFoldingEnabled; }
    @Override public void setAutoCodeFoldingEnabled(boolean value) { autoCodeFoldingEnabled = value; }
    @Override public boolean isUseSoftWraps() { return useSoftWraps; }
    @Override public void setUseSoftWraps(boolean value) { useSoftWraps = value; changed(); }
    @Override public boolean isAnimatedScrolling() { return animatedScrolling; }
    @Override public void setAnimatedScrolling(boolean value) { animatedScrolling = value; }
    @Override public boolean isBlinkCaret() { return blinkCaret; }
    @Override public void setBlinkCaret(boolean value) { blinkCaret = value; changed(); }
    @Override public boolean isRightMarginShown() { return rightMarginShown; }
    @Override public void setRightMarginShown(boolean value) { rightMarginShown = value; changed(); }
    @Override public boolean isShowIntentionBulb() { return showIntentionBulb; }
    @Override public void setShowIntentionBulb(boolean value) { showIntentionBulb = value; }
    @Override public boolean isCaretRowShown() { return caretRowShown; }
    @Override public void setCaretRowShown(boolean value) { caretRowShown = value; changed(); }
    @Override public boolean isIndentGuidesShown() { return indentGuidesShown; }
    @Override public void setIndentGuidesShown(boolean value) { indentGuidesShown = value; }
    @Override public boolean isFoldingOutlineShown() { return foldingOutlineShown; }
    @Override public void setFoldingOutlineShown(boolean value) { foldingOutlineShown = value; }
    /**
     * The project argument is ignored and the value set on this object is returned, whereas the
     * platform takes tab size, tab use and right margin from the project's code style unless they
     * are overridden for the editor.
     */
    @Override public int getTabSize(Project project) { return tabSize; }
    @Override public void setTabSize(int value) { tabSize = value; }
    @Override public boolean isUseTabCharacter(Project project) { return useTabCharacter; }
    @Override public void setUseTabCharacter(boolean value) { useTabCharacter = value; }
    @Override public int getRightMargin(Project project) { return rightMargin; }
    @Override public void setRightMargin(int margin) { rightMargin = margin; changed(); }
}
