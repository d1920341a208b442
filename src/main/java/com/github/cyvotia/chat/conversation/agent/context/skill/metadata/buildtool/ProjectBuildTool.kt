package com.github.cyvotia.chat.conversation.agent.context.skill.metadata.buildtool

import com.github.cyvotia.chat.conversation.agent.context.skill.metadata.ProjectFile

/**
 * Project build tool.
 */
data class ProjectBuildTool(val buildTool: BuildTool, val buildFile: ProjectFile)
