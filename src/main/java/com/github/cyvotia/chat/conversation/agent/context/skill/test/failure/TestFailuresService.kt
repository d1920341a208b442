/*
 * Supplies the recorded test results for whichever project is currently active.
 */
package com.github.cyvotia.chat.conversation.agent.context.skill.test.failure

interface TestFailuresService {
    fun getTestFailures(): List<TestResult>?
}
