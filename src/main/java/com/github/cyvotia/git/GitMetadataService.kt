/*
 * Looks up the git user.name for the project's first VCS root. The root is resolved on the calling
 * thread, then the config is read on a pooled thread while the caller blocks on the result. A
 * missing root, a blank name or any exception yields null and logs a warning.
 */
package com.github.cyvotia.git

import com.github.cyvotia.platform.utils.observability.GitHubLogger
import com.github.cyvotia.platform.utils.observability.Logger
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import com.intellij.openapi.vcs.ProjectLevelVcsManager

import git4idea.config.GitConfigUtil

@Service
class GitMetadataService(private val project: Project) {

    private val log: Logger = GitHubLogger(this::class.java)

    companion object {
        fun getInstance(project: Project): GitMetadataService = project.service()
    }

    fun getCurrentUser(): String? {
        val vcsManager = ProjectLevelVcsManager.getInstance(project)
        // Only the first root is consulted, so with several repositories the others are ignored.
        val vcsRoot = vcsManager.allVcsRoots.firstOrNull()?.path
        if (vcsRoot == null) {
            log.warn("No VCS root found")
            return null
        }

        // Read the git config on a pooled thread and wait for the result
        return ApplicationManager.getApplication().executeOnPooledThread<String?> {
            try {
                // Get git user.name from local git config
                val userName = GitConfigUtil.getValue(project, vcsRoot, "user.name")

                // Blank names count as unset, so callers get null rather than an empty or
                // whitespace string.
                if (userName.isNullOrBlank()) {
                    log.warn("Git user name not configured in local config")
                    null
                } else {
                    log.info("Current git user: $userName")
                    userName
                }
            } catch (e: Exception) {
                log.warn("Failed to get git user: ${e.message}", e)
                null
            }
        }.get()
    }
}
