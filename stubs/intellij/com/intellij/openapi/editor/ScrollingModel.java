// Stand-in for the IntelliJ Platform: the scrolling of an editor, written from the plug-in's call sites.
package com.intellij.openapi.editor;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.editor.event.VisibleAreaListener;
import org.jetbrains.annotations.NotNull;

import java.awt.Rectangle;

public interface ScrollingModel {
    Rectangle getVisibleArea();

    Rectangle getVisibleAreaOnScrollingFinished();

    void scrollToCaret(ScrollType scrollType);

    void scrollTo(LogicalPosition pos, ScrollType scrollType);

    int getVerticalScrollOffset();

    int getHorizontalScrollOffset();

    void scrollVertically(int scrollOffset);

    void scrollHorizontally(int scrollOffset);

    void addVisibleAreaListener(VisibleAreaListener listener);

    void addVisibleAreaListener(VisibleAreaListener listener, Disposable disposable);

    void removeVisibleAreaListener(VisibleAreaListener listener);
}
