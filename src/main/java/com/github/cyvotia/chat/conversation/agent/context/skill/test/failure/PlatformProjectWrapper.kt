/*
 * Reports failed tests from IDE test runs to a listener. On each callback from
 * subscribeToExecution, a pooled thread finds the SMTestRunnerResultsForm inside the run's console
 * on the EDT. It then walks the test tree depth-first and turns each failed or errored leaf into a
 * TestResult. Each failure's location is either a line parsed from the stack trace or the test
 * element's range in its document. The tree walk uses an ArrayDeque as a stack through the small
 * push, pop and iterate helpers at the end.
 */
package com.github.cyvotia.chat.conversation.agent.context.skill.test.failure

import com.github.cyvotia.platform.utils.runOnEdtAndWait
import com.github.cyvotia.platform.utils.runOnPooledThread
import com.github.cyvotia.platform.utils.subscribeToExecution
import com.github.cyvotia.platform.utils.uri
import com.github.cyvotia.ui.component.findComponent
import com.intellij.execution.Location
import com.intellij.execution.runners.ExecutionEnvironment
import com.intellij.execution.testframework.sm.runner.SMTestProxy
import com.intellij.execution.testframework.sm.runner.states.TestStateInfo
import com.intellij.execution.testframework.sm.runner.ui.SMTestRunnerResultsForm
import com.intellij.openapi.application.EDT
import com.intellij.openapi.application.runReadAction
import com.intellij.openapi.editor.Document
import com.intellij.psi.search.GlobalSearchScope
import com.intellij.refactoring.suggested.endOffset
import com.intellij.refactoring.suggested.startOffset
import kotlin.collections.ArrayDeque
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import com.intellij.openapi.project.Project as IDEProject

data class PlatformProjectWrapper(private val project: IDEProject) : Project {

    /**
     * The listener is not called when no results form is found, but it is called with an empty
     * list when the run has no failures.
     */
    override fun addTestFailureListener(listener: (List<TestResult>) -> Unit) {
        project.subscribeToExecution { _, executionEnvironment, _, _ ->
            runOnPooledThread {
                // runBlocking lets this plain pooled-thread callback call the suspend lookup and
                // wait for it.
                runBlocking {
                    val testResults = getTestResults(executionEnvironment) ?: return@runBlocking

                    // Each top-level child of the root is walked separately, and their failures
                    // are joined in that order.
                    val testFailures = testResults.flatMap(::toTestResults)
                    listener(testFailures)
                }
            }
        }
    }

    private suspend fun getTestResults(executionEnvironment: ExecutionEnvironment): List<SMTestProxy>? {
        // The console component is Swing UI, so it is read on the EDT.
        val executionConsoleComponent = withContext(Dispatchers.EDT) {
            executionEnvironment.contentToReuse?.executionConsole?.component
        }
        val runResultsForm = executionConsoleComponent?.findComponent<SMTestRunnerResultsForm>()
        return runResultsForm?.testsRootNode?.children
    }

    private fun toTestResults(root: SMTestProxy): List<TestResult> {
        val testFailures = mutableListOf<TestResult>()

        // Children go on the end and are popped from the end, so for a suite with tests [A, B], B
        // is visited before A.
        stack(root).iterate { stack, test ->
            if (test.isSuite) {
                stack.pushAll(test.children)
                return@iterate
            }

            if (isFailure(test)) {
                val testResult = toTestResult(test)
                // Failures whose location can't be resolved are dropped.
                if (testResult != null) {
                    testFailures.add(testResult)
                }
            }
        }

        return testFailures
    }

    private fun isFailure(proxy: SMTestProxy): Boolean =
        when (proxy.magnitudeInfo) {
            TestStateInfo.Magnitude.ERROR_INDEX -> true
            TestStateInfo.Magnitude.FAILED_INDEX -> true
            else -> false
        }

    private fun toTestResult(proxy: SMTestProxy): TestResult? {
        val location = getLocation(proxy) ?: return null

        val virtualFile = location.virtualFile ?: return null

        val testFailureLocation = getFailureLocation(virtualFile.name, proxy.stacktrace, location) ?: return null

        val filePath = virtualFile.uri
        val testName = proxy.name
        // The class name is the parent's name only when the parent is a suite, and null otherwise.
        val className = proxy.parent.takeIf { it.isSuite }?.name
        val reason = getFailureReason(proxy)

        return TestResult(testName, className, reason, filePath, testFailureLocation)
    }

    private fun getFailureLocation(
        testFileName: String,
        stackTrace: String?,
        location: Location<*>
    ): DocumentLocation? {
        // A line taken from the stack trace wins over the test declaration. The trace's one-based
        // line becomes a zero-width, zero-based position at column 0.
        val lineNumber = stackTrace?.let {
            TestFailureStackTraceParser.getFailingLineNumber(testFileName, it)
        }
        if (lineNumber != null) {
            val testLocation = DocumentPosition(lineNumber - 1, 0)
            return DocumentLocation(testLocation, testLocation)
        }

        // Falls back to the full range of the test's PSI element.
        return toTestLocation(location)
    }

    private fun getFailureReason(proxy: SMTestProxy): String? {
        // An empty message is contained in any trace, so a missing message yields the trace alone.
        val errorMessage = proxy.errorMessage ?: ""
        val stacktrace = proxy.stacktrace ?: ""

        // A message already in the trace is not repeated; otherwise it goes on its own line above
        // the trace.
        val reason = if (stacktrace.contains(errorMessage)) {
            stacktrace
        } else {
            "$errorMessage\n$stacktrace"
        }

        // Null when the message and trace are both missing or blank.
        return reason.takeIf(String::isNotBlank)
    }

    private fun getLocation(proxy: SMTestProxy): Location<*>? =
        runOnEdtAndWait { proxy.getLocation(project, GlobalSearchScope.projectScope(project)) }

    private fun toTestLocation(location: Location<*>): DocumentLocation? {
        // A null at any step leaves the failure without a location.
        val document = runOnEdtAndWait { location.openFileDescriptor?.rangeMarker?.document } ?: return null

        // Start and end offsets are each read in their own read action.
        val startLocation = runReadAction { offsetToPosition(document, location.psiElement.startOffset) }
        val endLocation = runReadAction { offsetToPosition(document, location.psiElement.endOffset) }

        return DocumentLocation(startLocation, endLocation)
    }

    private fun offsetToPosition(document: Document, offset: Int): DocumentPosition {
        // Clamping keeps getLineNumber in range, so -1 becomes 0 and any offset past the end maps
        // to the end of the last line.
        val effectiveOffset = offset.coerceIn(0, document.textLength)
        val line = document.getLineNumber(effectiveOffset)
        // For example, offset 25 on a line starting at 20 gives character 5.
        val character = effectiveOffset - document.getLineStartOffset(line)

        return DocumentPosition(line, character)
    }

    /**
     * The last argument ends up on top of the stack.
     */
    private fun <T> stack(vararg element: T) = ArrayDeque(listOf(*element))

    private fun <T> ArrayDeque<T>.push(element: T) = apply { addLast(element) }

    private fun <T> ArrayDeque<T>.pushAll(elements: List<T>) = this.apply { elements.forEach { push(it) } }

    /**
     * Returns null on an empty stack instead of throwing.
     */
    private fun <T> ArrayDeque<T>.pop() = removeLastOrNull()

    // Pops elements until the stack is empty; the block may push further elements.
    private inline fun <T> ArrayDeque<T>.iterate(block: (ArrayDeque<T>, T) -> Unit) {
        while (isNotEmpty()) {
            val item = pop()
            // Null elements are skipped and never passed to the block.
            if (item != null) {
                block(this, item)
            }
        }
    }
}
