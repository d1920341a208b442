// Stand-in for the IntelliJ Platform: a text editor over a document, written from the plug-in's call sites.
package com.intellij.openapi.editor;

import com.intellij.openapi.editor.colors.EditorColorsScheme;
import com.intellij.openapi.editor.markup.MarkupModel;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.UserDataHolder;
import com.intellij.openapi.vfs.VirtualFile;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import javax.swing.JComponent;
import java.awt.Point;
import java.awt.geom.Point2D;

public interface Editor extends UserDataHolder {
    Document getDocument();

    Project getProject();

    boolean isDisposed();

    boolean isViewer();

    boolean isOneLineMode();

    JComponent getComponent();

    JComponent getContentComponent();

    CaretModel getCaretModel();

    SelectionModel getSelectionModel();

    ScrollingModel getScrollingModel();

    MarkupModel getMarkupModel();

    InlayModel getInlayModel();

    EditorSettings getSettings();

    EditorColorsScheme getColorsScheme();

    int getLineHeight();

    VirtualFile getVirtualFile();

    LogicalPosition xyToLogicalPosition(Point p);

    VisualPosition xyToVisualPosition(Point p);

    LogicalPosition offsetToLogicalPosition(int offset);

    VisualPosition offsetToVisualPosition(int offset);

    int logicalPositionToOffset(LogicalPosition pos);

    VisualPosition logicalToVisualPosition(LogicalPosition logicalPos);

    LogicalPosition visualToLogicalPosition(VisualPosition visiblePos);

    Point visualPositionToXY(VisualPosition visible);

    Point2D visualPositionToPoint2D(VisualPosition visible);

    Point logicalPositionToXY(LogicalPosition pos);

    Point offsetToXY(int offset);
}
