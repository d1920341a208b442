/*
 * Supplies the test context for the open file, or null.
 */
package com.github.cyvotia.chat.conversation.agent.context.skill.test.context

interface TestContextService {
    fun getContext(): TestContext?
}
