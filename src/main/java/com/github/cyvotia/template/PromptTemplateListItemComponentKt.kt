/*
 * Maps each prompt template, in order, to its own list item component.
 */
@file:JvmName("PromptTemplateListItemComponentKt")

package com.github.cyvotia.template

import com.github.cyvotia.chat.conversation.agent.rpc.command.ConversationPromptTemplate

fun List<ConversationPromptTemplate>.toComponent() = map(::PromptTemplateListItemComponent)
