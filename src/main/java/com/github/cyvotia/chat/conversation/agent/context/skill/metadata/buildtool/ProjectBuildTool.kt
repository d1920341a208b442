package com.github.cyvotia.chat.conversation.agent.context.skill.metadata.buildtool

import com.github.cyvotia.chat.conversation.agent.context.skill.metadata.ProjectFile

/**
 * Project build tool.
 */
internal data class ProjectBuildTool(val buildTool: BuildTool, val buildFile: ProjectFile)
