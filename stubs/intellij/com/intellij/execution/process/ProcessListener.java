// Stand-in for the IntelliJ Platform: a listener for process start, output and termination, written from the plug-in's call sites.
package com.intellij.execution.process;

import com.intellij.openapi.util.Key;

import java.util.EventListener;

public interface ProcessListener extends EventListener {
    default void startNotified(ProcessEvent event) {}

    default void processTerminated(ProcessEvent event) {}

    default void processWillTerminate(ProcessEvent event, boolean willBeDestroyed) {}

    default void onTextAvailable(ProcessEvent event, Key<?> outputType) {}
}
