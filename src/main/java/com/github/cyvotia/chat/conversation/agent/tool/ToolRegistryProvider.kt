/*
 * Single shared instance of ToolRegistryProviderBase that adds no members.
 */
package com.github.cyvotia.chat.conversation.agent.tool

object ToolRegistryProvider : ToolRegistryProviderBase() {

}
