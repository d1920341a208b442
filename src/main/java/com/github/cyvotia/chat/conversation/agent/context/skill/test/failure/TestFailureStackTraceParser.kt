/*
 * Finds a test's failing line number by scanning a stack trace; the companion is the default
 * parser.
 */
package com.github.cyvotia.chat.conversation.agent.context.skill.test.failure

fun interface TestFailureStackTraceParser {
    fun getFailingLineNumber(testFileName: String, stackTrace: String): Int?

    companion object: TestFailureStackTraceParser {
        override fun getFailingLineNumber(testFileName: String, stackTrace: String): Int? {
            val regex = FailingLineNumberRegex(testFileName)
            // Lines are checked lazily from the top, so the first line that yields a number wins,
            // and null means no line did.
            return stackTrace.lineSequence().mapNotNull {
                regex.getFailingLineNumber(it)
            }.firstOrNull()
        }
    }
}
