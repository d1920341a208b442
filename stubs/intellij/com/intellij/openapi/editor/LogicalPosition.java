// Stand-in for the IntelliJ Platform: a (line, column) position in a document, written from the plug-in's call sites.
package com.intellij.openapi.editor;

import org.jetbrains.annotations.NotNull;

public class LogicalPosition implements Comparable<LogicalPosition> {
    public final int line;
    public final int column;

    public LogicalPosition(int line, int column) {
        // Negative values are raised to zero in this stub, while the IntelliJ Platform throws
        // IllegalArgumentException for them.
        this.line = Math.max(line, 0);
        this.column = Math.max(column, 0);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof LogicalPosition && ((LogicalPosition) o).line == line && ((LogicalPosition) o).column == column;
    }

    @Override
    public int hashCode() {
        return 29 * line + column;
    }

    @Override
    public int compareTo(LogicalPosition o) {
        return line != o.line ? Integer.compare(line, o.line) : Integer.compare(column, o.column);
    }

    @Override
    public String toString() {
        return "LogicalPosition: (" + line + ", " + column + ")";
    }
}
