/*
 * Plain record of one test outcome, as stored per project by the service.
 */
package com.github.cyvotia.chat.conversation.agent.context.skill.test.failure

data class TestResult(
    val name: String,
    val suite: String? = null,
    val errorMessage: String? = null,
    val fileUri: String,
    val locationInFile: DocumentLocation
)
