// Stand-in for the IntelliJ Platform: a named condition of a pattern, written from the plug-in's call sites.
package com.intellij.patterns;

import com.intellij.util.ProcessingContext;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class PatternCondition<T> {
    private final String debugMethodName;

    protected PatternCondition(String debugMethodName) {
        this.debugMethodName = debugMethodName;
    }

    public abstract boolean accepts(T t, ProcessingContext context);

    @Override
    public String toString() {
        return String.valueOf(debugMethodName);
    }
}
