/*
 * Extracts the line number that a stack trace line reports for one test file, matching the file
 * name followed by a line number prefix.
 */
package com.github.cyvotia.chat.conversation.agent.context.skill.test.failure

data class FailingLineNumberRegex(
    val testFileName: String,
) {

    private val regex: Regex = buildRegex()

    /**
     * Only the first match in the line is used, and null is returned when the file name is absent.
     */
    fun getFailingLineNumber(stackTraceLine: String): Int? =
        regex.find(stackTraceLine)?.let {
            it.groups[LINE_NUMBER]?.value?.toInt()
        }

    // The test file name followed by a line number, e.g. `Foo.kt:12` or Python's `Foo.py", line 12`.
    private fun buildRegex() =
        Regex("${testFileName.replace(".", "\\.")}(:||\\\",\\s+line\\s+)(?<lineNumber>\\d+)")

    companion object {
        private const val COMMON_LINE_NUMBER_PREFIX = ":"
        private const val PYTHON_LINE_NUMBER_PREFIX = "\\\",\\s+line\\s+"
        private const val LINE_NUMBER_PREFIX = "($COMMON_LINE_NUMBER_PREFIX||$PYTHON_LINE_NUMBER_PREFIX)"
        // Name of the regex group that captures the digits read back by getFailingLineNumber.
        private const val LINE_NUMBER = "lineNumber"
    }
}
