// Stand-in for the IntelliJ Platform: UnscaledGaps, gaps around a UI DSL cell in unscaled pixels, written from the plug-in's call sites.
package com.intellij.ui.dsl.gridLayout;

public final class UnscaledGaps {
    public static final UnscaledGaps EMPTY = new UnscaledGaps(0, 0, 0, 0);

    private final int top;
    private final int left;
    private final int bottom;
    private final int right;

    /**
     * Every side must be passed here, unlike the platform's UnscaledGaps, whose sides each default
     * to zero.
     */
    public UnscaledGaps(int top, int left, int bottom, int right) {
        this.top = top;
        this.left = left;
        this.bottom = bottom;
        this.right = right;
    }

    public int getTop() { return top; }
    public int getLeft() { return left; }
    public int getBottom() { return bottom; }
    public int getRight() { return right; }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof UnscaledGaps)) return false;
        UnscaledGaps g = (UnscaledGaps) o;
        return top == g.top && left == g.left && bottom == g.bottom && right == g.right;
    }

    @Override
    public int hashCode() {
        return ((top * 31 + left) * 31 + bottom) * 31 + right;
    }

    @Override
    public String toString() {
        return "UnscaledGaps(top=" + top + ", left=" + left + ", bottom=" + bottom + ", right=" + right + ")";
    }
}
