// Stand-in for the IntelliJ Platform: the severity of a highlighted problem, written from the plug-in's call sites.
package com.intellij.lang.annotation;

import org.jetbrains.annotations.NotNull;

public class HighlightSeverity implements Comparable<HighlightSeverity> {
    public static final HighlightSeverity INFORMATION = new HighlightSeverity("INFORMATION", 10);
    public static final HighlightSeverity WEAK_WARNING = new HighlightSeverity("WEAK WARNING", 200);
    public static final HighlightSeverity WARNING = new HighlightSeverity("WARNING", 300);
    public static final HighlightSeverity ERROR = new HighlightSeverity("ERROR", 400);

    public final String myName;
    public final int myVal;

    public HighlightSeverity(String name, int value) {
        this.myName = name;
        this.myVal = value;
    }

    public String getName() {
        return myName;
    }

    @Override
    public int compareTo(HighlightSeverity o) {
        return Integer.compare(myVal, o.myVal);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof HighlightSeverity && ((HighlightSeverity) o).myName.equals(myName);
    }

    @Override
    public int hashCode() {
        return myName.hashCode();
    }

    @Override
    public String toString() {
        return myName;
    }
}
