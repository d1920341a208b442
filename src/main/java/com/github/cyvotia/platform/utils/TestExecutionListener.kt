/*
 * Serves as the adapter base for test-run events on SMTestProxy nodes. Every callback has an empty
 * default body, so subclasses override only the events they need.
 */
package com.github.cyvotia.platform.utils

import com.intellij.execution.testframework.sm.runner.SMTestProxy

abstract class TestExecutionListener {
    open fun onTestingStarted(testsRoot: SMTestProxy.SMRootTestProxy) {}
    open fun onTestingFinished(testsRoot: SMTestProxy.SMRootTestProxy) {}
    open fun onTestsCountInSuite(count: Int) {}
    open fun onTestStarted(test: SMTestProxy) {}
    open fun onTestFinished(test: SMTestProxy) {}
    open fun onTestFailed(test: SMTestProxy) {}
    open fun onTestIgnored(test: SMTestProxy) {}
    open fun onSuiteFinished(suite: SMTestProxy) {}
    open fun onSuiteStarted(suite: SMTestProxy) {}
    /**
     * categoryName may be null. The custom-progress callbacks below take no arguments and only
     * signal progress.
     */
    open fun onCustomProgressTestsCategory(categoryName: String?, testCount: Int) {}
    open fun onCustomProgressTestStarted() {}
    open fun onCustomProgressTestFailed() {}
    open fun onCustomProgressTestFinished() {}
    /**
     * The tree callbacks receive nullable proxies, so overrides must handle null.
     */
    open fun onSuiteTreeNodeAdded(testProxy: SMTestProxy?) {}
    open fun onSuiteTreeStarted(suite: SMTestProxy?) {}
}
