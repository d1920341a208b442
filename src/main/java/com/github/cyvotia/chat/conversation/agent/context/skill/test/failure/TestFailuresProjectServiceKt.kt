@file:JvmName("TestFailuresProjectServiceKt")

package com.github.cyvotia.chat.conversation.agent.context.skill.test.failure

import com.github.cyvotia.platform.utils.ProjectService

/**
 * Wraps each platform project.
 */
fun TestFailuresProjectService(): ProjectService<Project> =
    ProjectService { PlatformProjectWrapper(it) }
