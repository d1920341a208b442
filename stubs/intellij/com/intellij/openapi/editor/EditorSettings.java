// Stand-in for the IntelliJ Platform: the display settings of one editor, written from the plug-in's call sites.
package com.intellij.openapi.editor;

import com.intellij.openapi.project.Project;
import org.jetbrains.annotations.Nullable;

public interface EditorSettings {
    boolean isLineNumbersShown();

    void setLineNumbersShown(boolean value);

    boolean isLineMarkerAreaShown();

    void setLineMarkerAreaShown(boolean value);

    boolean isAutoCodeFoldingEnabled();

    void setAutoCodeFoldingEnabled(boolean value);

    boolean isUseSoftWraps();

    void setUseSoftWraps(boolean value);

    boolean isAnimatedScrolling();

    void setAnimatedScrolling(boolean value);

    boolean isBlinkCaret();

    void setBlinkCaret(boolean value);

    boolean isRightMarginShown();

    void setRightMarginShown(boolean value);

    boolean isShowIntentionBulb();

    void setShowIntentionBulb(boolean value);

    boolean isCaretRowShown();

    void setCaretRowShown(boolean value);

    boolean isIndentGuidesShown();

    void setIndentGuidesShown(boolean value);

    boolean isFoldingOutlineShown();

    void setFoldingOutlineShown(boolean value);

    int getTabSize(Project project);

    void setTabSize(int tabSize);

    boolean isUseTabCharacter(Project project);

    void setUseTabCharacter(boolean useTabCharacter);

    int getRightMargin(Project project);

    void setRightMargin(int margin);
}
