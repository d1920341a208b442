/*
 * Builds a ProjectService whose lambda wraps a given platform project in PlatformProjectWrapper.
 * This gives status code this package's Project view of that project.
 */
@file:JvmName("StatusProjectServiceKt")

package com.github.cyvotia.chat.contentExclusion

import com.github.cyvotia.platform.utils.ProjectService

/**
 * Project service for the status service
 */
fun StatusProjectService(): ProjectService<Project> {
    return ProjectService { project ->
        wrapProject(project)
    }
}

private fun wrapProject(project: com.intellij.openapi.project.Project): Project {
    return PlatformProjectWrapper(project)
}
