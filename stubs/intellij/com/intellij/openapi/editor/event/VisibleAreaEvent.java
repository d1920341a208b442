// Stand-in for the IntelliJ Platform: a change of an editor's visible area (scrolling or resizing), written from the plug-in's call sites.
package com.intellij.openapi.editor.event;

import com.intellij.openapi.editor.Editor;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.awt.Rectangle;
import java.util.EventObject;

public class VisibleAreaEvent extends EventObject {
    private final Rectangle oldRectangle;
    private final Rectangle newRectangle;

    public VisibleAreaEvent(Editor editor, Rectangle oldViewRectangle, Rectangle newViewRectangle) {
        super(editor);
        this.oldRectangle = oldViewRectangle;
        this.newRectangle = newViewRectangle;
    }

    public Editor getEditor() {
        return (Editor) getSource();
    }
}
