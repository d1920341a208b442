// Stand-in for the IntelliJ Platform: ThrowableComputable, written from the plug-in's call sites.
package com.intellij.openapi.util;

@FunctionalInterface
public interface ThrowableComputable<T, E extends Throwable> {
    T compute() throws E;
}
