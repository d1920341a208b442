// Stand-in for the IntelliJ Platform: a condition on an object (a PSI element, a string), written from the plug-in's call sites.
package com.intellij.patterns;

import com.intellij.util.ProcessingContext;
import org.jetbrains.annotations.Nullable;

public interface ElementPattern<T> {
    boolean accepts(Object o);

    boolean accepts(Object o, ProcessingContext context);
}
