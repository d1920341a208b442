// Stand-in for the IntelliJ Platform: a (line, column) position as shown on screen, written from the plug-in's call sites.
package com.intellij.openapi.editor;

public class VisualPosition {
    public final int line;
    public final int column;

    public VisualPosition(int line, int column) {
        this.line = Math.max(line, 0);
        this.column = Math.max(column, 0);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof VisualPosition && ((VisualPosition) o).line == line && ((VisualPosition) o).column == column;
    }

    @Override
    public int hashCode() {
        return 31 * line + column;
    }

    @Override
    public String toString() {
        return "VisualPosition: (" + line + ", " + column + ")";
    }
}
