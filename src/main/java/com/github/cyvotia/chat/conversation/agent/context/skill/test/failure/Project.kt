/*
 * Lets callers subscribe to lists of test failures from test runs.
 */
package com.github.cyvotia.chat.conversation.agent.context.skill.test.failure

interface Project {
    fun addTestFailureListener(listener: (List<TestResult>) -> Unit): Unit
}
