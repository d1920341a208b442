// Stand-in for the IntelliJ Platform: LineColumn (zero-based line and column), written from the plug-in's call sites.
package com.intellij.openapi.util.text;

public final class LineColumn {
    public final int line;
    public final int column;

    private LineColumn(int line, int column) {
        this.line = line;
        this.column = column;
    }

    public static LineColumn of(int line, int column) {
        return new LineColumn(line, column);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof LineColumn && ((LineColumn) o).line == line && ((LineColumn) o).column == column;
    }

    @Override
    public int hashCode() {
        return line * 31 + column;
    }

    @Override
    public String toString() {
        return "{line=" + line + ", column=" + column + "}";
    }
}
