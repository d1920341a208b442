// Stand-in for the IntelliJ Platform: which whitespace differences a diff ignores, written from the plug-in's call sites.
package com.intellij.diff.tools.util.base;

import com.intellij.diff.comparison.ComparisonPolicy;

public enum IgnorePolicy {
    DEFAULT(ComparisonPolicy.DEFAULT),
    TRIM_WHITESPACES(ComparisonPolicy.TRIM_WHITESPACES),
    IGNORE_WHITESPACES(ComparisonPolicy.IGNORE_WHITESPACES);

    private final ComparisonPolicy comparisonPolicy;

    IgnorePolicy(ComparisonPolicy comparisonPolicy) { this.comparisonPolicy = comparisonPolicy; }

    public ComparisonPolicy getComparisonPolicy() { return comparisonPolicy; }
}
