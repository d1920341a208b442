// Stand-in for the IntelliJ Platform: Computable, written from the plug-in's call sites.
package com.intellij.openapi.util;

@FunctionalInterface
public interface Computable<T> extends java.util.function.Supplier<T> {
    T compute();

    @Override
    default T get() {
        return compute();
    }
}
