// Stand-in for the IntelliJ Platform: the two sides of a two-way diff, written from the plug-in's call sites.
package com.intellij.diff.util;

public enum Side {
    LEFT,
    RIGHT;

    public int getIndex() { return this == LEFT ? 0 : 1; }

    public Side other() { return this == LEFT ? RIGHT : LEFT; }
}
