// Stand-in for the IntelliJ Platform: the extended editor interface (scroll pane, gutter, viewer and caret switches), written from the plug-in's call sites.
package com.intellij.openapi.editor.ex;

import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.editor.colors.EditorColorsScheme;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import javax.swing.JScrollPane;
import java.awt.Color;
import java.awt.FontMetrics;

public interface EditorEx extends Editor {
    JScrollPane getScrollPane();

    EditorGutterComponentEx getGutterComponentEx();

    void setViewer(boolean isViewer);

    void setOneLineMode(boolean isOneLineMode);

    boolean isRendererMode();

    void setRendererMode(boolean isRendererMode);

    boolean isCaretVisible();

    void setCaretVisible(boolean isCaretShown);

    boolean isCaretEnabled();

    void setCaretEnabled(boolean enabled);

    Color getBackgroundColor();

    void setBackgroundColor(Color color);

    void setColorsScheme(EditorColorsScheme scheme);

    String getContextMenuGroupId();

    void setContextMenuGroupId(String groupId);

    FontMetrics getFontMetrics(int fontType);

    com.intellij.ide.CopyProvider getCopyProvider();
}
