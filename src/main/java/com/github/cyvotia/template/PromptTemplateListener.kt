/*
 * Callback that receives prompt templates as a map with string keys.
 */
package com.github.cyvotia.template

import com.github.cyvotia.chat.conversation.agent.rpc.command.ConversationPromptTemplate

interface PromptTemplateListener {
  fun onPromptTemplates(promptTemplates: Map<String, ConversationPromptTemplate>)
}
