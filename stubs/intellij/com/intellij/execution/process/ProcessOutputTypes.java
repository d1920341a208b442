// Stand-in for the IntelliJ Platform: the keys telling process output streams apart, written from the plug-in's call sites.
package com.intellij.execution.process;

import com.intellij.openapi.util.Key;

public final class ProcessOutputTypes {
    private ProcessOutputTypes() {}

    public static final Key<Object> SYSTEM = Key.create("system");
    public static final Key<Object> STDOUT = Key.create("stdout");
    public static final Key<Object> STDERR = Key.create("stderr");
}
