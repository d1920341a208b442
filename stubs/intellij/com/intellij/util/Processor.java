// Stand-in for the IntelliJ Platform: Processor, written from the plug-in's call sites.
package com.intellij.util;

@FunctionalInterface
public interface Processor<T> {
    /** Returns false to stop processing. */
    boolean process(T t);
}
