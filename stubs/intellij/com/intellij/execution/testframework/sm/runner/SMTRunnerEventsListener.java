// Stand-in for the IntelliJ Platform: the listener of test-run events published on the project message bus, written from the plug-in's call sites.
package com.intellij.execution.testframework.sm.runner;

import com.intellij.util.messages.Topic;

public interface SMTRunnerEventsListener {
    Topic<SMTRunnerEventsListener> TEST_STATUS = Topic.create("test status", SMTRunnerEventsListener.class);

    void onTestingStarted(SMTestProxy.SMRootTestProxy testsRoot);

    void onTestingFinished(SMTestProxy.SMRootTestProxy testsRoot);

    void onTestsCountInSuite(int count);

    void onTestStarted(SMTestProxy test);

    void onTestFinished(SMTestProxy test);

    void onTestFailed(SMTestProxy test);

    void onTestIgnored(SMTestProxy test);

    void onSuiteFinished(SMTestProxy suite);

    void onSuiteStarted(SMTestProxy suite);

    void onCustomProgressTestsCategory(String categoryName, int testCount);

    void onCustomProgressTestStarted();

    void onCustomProgressTestFailed();

    void onCustomProgressTestFinished();

    void onSuiteTreeNodeAdded(SMTestProxy testProxy);

    void onSuiteTreeStarted(SMTestProxy suite);
}
