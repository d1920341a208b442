@file:JvmName("TestFailuresProjectServiceKt")

package com.github.cyvotia.chat.conversation.agent.context.skill.test.failure

import com.github.cyvotia.platform.utils.ProjectService
import com.intellij.openapi.project.Project as PlatformProject

/**
 * Wraps each platform project; the cast fails on any other type.
 */
fun TestFailuresProjectService(): ProjectService<Project> =
    ProjectService { PlatformProjectWrapper(it as PlatformProject) as Project }
