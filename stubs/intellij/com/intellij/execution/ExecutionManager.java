// Stand-in for the IntelliJ Platform: the execution manager's message-bus topic, written from the plug-in's call sites.
package com.intellij.execution;

import com.intellij.util.messages.Topic;

public abstract class ExecutionManager {
    public static final Topic<ExecutionListener> EXECUTION_TOPIC = Topic.create("configuration executed", ExecutionListener.class);
}
