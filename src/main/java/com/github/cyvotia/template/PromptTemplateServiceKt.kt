@file:JvmName("PromptTemplateServiceKt")

package com.github.cyvotia.template

import com.github.cyvotia.chat.conversation.agent.rpc.command.ConversationPromptTemplate

/**
 * Named like the interface so callers can write PromptTemplateService() like a constructor, though
 * it returns the shared instance.
 */
fun PromptTemplateService(): PromptTemplateService = PromptTemplateServiceProvider.get()

/**
 * Prompt templates filtering logic (case-insensitive), in this order of priority:
 * - command starts with filter
 * - command contains filter
 * - description starts with filter
 * - description contains filter
 *
 * Examples:
 * given template below:
 *
 * command = "explain"
 * description = "example for explain"
 *
 * Should be matched by filters:
 * - ex
 * - exp
 * - expl
 * - plain
 * (lowercase as well)
 */
fun Map<String, ConversationPromptTemplate>.filterCommands(
    filter: String
): List<ConversationPromptTemplate> {
    // An empty filter matches every template here, so the result is all templates in map order.
    val commandStartsWith = this.filter { (command, _) ->
        command.startsWith(filter, ignoreCase = true)
    }.values.toSet()
    val commandContains = this.filter { (command, _) ->
        command.contains(filter, ignoreCase = true)
    }.values.toSet()
    val descriptionStartsWith = this.filter { (_, prompt) ->
        prompt.description.startsWith(filter, ignoreCase = true)
    }.values.toSet()
    val descriptionContains = this.filter { (_, prompt) ->
        prompt.description.contains(filter, ignoreCase = true)
    }.values.toSet()

    // The union keeps first-seen order, so earlier tiers rank first. A template matching several
    // tiers appears once, at its highest tier. For example, filter "plain" matches command
    // "explain" only in the contains tier.
    return (commandStartsWith union commandContains union descriptionStartsWith union descriptionContains).toList()
}
