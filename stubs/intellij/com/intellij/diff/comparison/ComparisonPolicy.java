// Stand-in for the IntelliJ Platform: how lines are compared for equality, written from the plug-in's call sites.
package com.intellij.diff.comparison;

public enum ComparisonPolicy {
    DEFAULT,
    TRIM_WHITESPACES,
    IGNORE_WHITESPACES
}
