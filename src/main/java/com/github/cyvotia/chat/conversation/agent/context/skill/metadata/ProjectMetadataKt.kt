package com.github.cyvotia.chat.conversation.agent.context.skill.metadata

/**
 * These aliases reuse the tool package's types under the same short names.
 */
typealias Language = com.github.cyvotia.chat.conversation.agent.tool.custom.skill.metadata.Language

typealias BuildTool = com.github.cyvotia.chat.conversation.agent.tool.custom.skill.metadata.BuildTool

typealias Library = com.github.cyvotia.chat.conversation.agent.tool.custom.skill.metadata.Library
