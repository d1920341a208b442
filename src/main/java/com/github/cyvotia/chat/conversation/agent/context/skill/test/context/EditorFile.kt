/*
 * Describes the open editor file: its URI, whether it is a test, and lookups for its counterpart
 * file.
 */
package com.github.cyvotia.chat.conversation.agent.context.skill.test.context

interface EditorFile {
    val isTest: Boolean
    val uri: String

    fun findSourceFileUri(testFileUri: String): String?
    fun findTestFileUri(sourceFileUri: String): String?
}
