/*
 * Holds the current file URI along with its source and test counterparts.
 */
package com.github.cyvotia.chat.conversation.agent.context.skill.test.context

data class TestContext(
    val currentFileUri: String,
    val sourceFileUri: String? = null,
    val testFileUri: String? = null
)
