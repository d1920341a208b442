// Stand-in for the IntelliJ Platform: a listener for run/debug/build process lifecycles published on the project message bus, written from the plug-in's call sites.
package com.intellij.execution;

import com.intellij.execution.process.ProcessHandler;
import com.intellij.execution.runners.ExecutionEnvironment;

import java.util.EventListener;

public interface ExecutionListener extends EventListener {
    default void processStarting(String executorId, ExecutionEnvironment env, ProcessHandler handler) {}

    default void processStarted(String executorId, ExecutionEnvironment env, ProcessHandler handler) {}

    default void processTerminating(String executorId, ExecutionEnvironment env, ProcessHandler handler) {}

    default void processTerminated(String executorId, ExecutionEnvironment env, ProcessHandler handler, int exitCode) {}
}
