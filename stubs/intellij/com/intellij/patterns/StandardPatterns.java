// Stand-in for the IntelliJ Platform: entry points to general patterns, written from the plug-in's call sites.
package com.intellij.patterns;

import org.jetbrains.annotations.NotNull;

public class StandardPatterns {
    public static StringPattern string() {
        return new StringPattern();
    }
}
