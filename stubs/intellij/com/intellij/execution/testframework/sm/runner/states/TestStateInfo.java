// Stand-in for the IntelliJ Platform: the state kinds of a test result, written from the plug-in's call sites.
package com.intellij.execution.testframework.sm.runner.states;

public interface TestStateInfo {
    enum Magnitude {
        SKIPPED_INDEX,
        COMPLETE_INDEX,
        NOT_RUN_INDEX,
        RUNNING_INDEX,
        TERMINATED_INDEX,
        IGNORED_INDEX,
        FAILED_INDEX,
        ERROR_INDEX,
        PASSED_INDEX
    }
}
