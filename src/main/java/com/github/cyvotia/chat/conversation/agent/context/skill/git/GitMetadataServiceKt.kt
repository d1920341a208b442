/*
 * Builds GitMetadata for the current project from the IDE's Git integration, inside a read action.
 * A factory function returns an anonymous implementation whose getMetadata checks, in order, that
 * the Git plugin is enabled, that a repository is found and that the project directory has a URI.
 * Only when all three succeed does it fill in the branch head and the remotes. If any of those
 * three is missing, the result is null rather than partial metadata.
 */
package com.github.cyvotia.chat.conversation.agent.context.skill.git

import com.github.cyvotia.chat.conversation.agent.context.skill.metadata.plugin.Plugin
import com.github.cyvotia.chat.conversation.agent.context.skill.metadata.plugin.PluginService
import com.github.cyvotia.chat.conversation.agent.context.skill.metadata.plugin.isGitPluginEnabled
import com.github.cyvotia.platform.utils.dir
import com.github.cyvotia.platform.utils.uri
import com.github.cyvotia.platform.utils.project
import com.github.cyvotia.platform.utils.runReadAction
import com.github.cyvotia.platform.utils.observability.GitHubLogger
import com.github.cyvotia.platform.utils.observability.Logger
import com.intellij.openapi.project.Project

import git4idea.GitRemoteBranch
import git4idea.branch.GitBranchUtil
import git4idea.repo.GitRepository

private val log: Logger = GitHubLogger(GitMetadataService::class.java)

fun GitMetadataService(): GitMetadataService = object : GitMetadataService {
    // The whole lookup runs inside runReadAction, and the lambda's value becomes the result; each
    // return@runReadAction leaves only that lambda.
    override fun getMetadata(): GitMetadata? = runReadAction {
        val currentProject = project

        if (!PluginService().isGitPluginEnabled()) {
            log.debug("Git plugin ${Plugin.GIT.getId()} not found")
            return@runReadAction null
        }

        val repo = getGitRepo(currentProject) ?: return@runReadAction null
        val root = currentProject.dir?.uri ?: return@runReadAction null

        GitMetadata(
            path = root,
            head = getHead(repo),
            remotes = remotes(repo)
        )
    }

    private fun getGitRepo(project: Project): GitRepository? {
        // Git4Idea chooses the repository for the project directory; the result is nullable, and a
        // null here makes getMetadata return null.
        return GitBranchUtil.guessWidgetRepository(project, project.dir)
    }

    private fun getHead(gitRepo: GitRepository): GitHead? {
        // When HEAD is detached there is no current branch, so the metadata keeps its path and
        // remotes but has a null head.
        val branch = gitRepo.currentBranch ?: return null
        // A branch that tracks no remote branch yields null here, so upstream stays null.
        val upstream = branch.findTrackedBranch(gitRepo)

        return GitHead(
            name = branch.name,
            upstream = upstream?.let { toGitRemote(it) }
        )
    }

    private fun remotes(gitRepo: GitRepository): List<GitRemote>? {
        val remotes = ArrayList<GitRemote>()

        gitRepo.remotes.forEach { remote ->
            val url = remote.firstUrl ?: return@forEach

            remotes.add(
                GitRemote(
                    name = remote.name,
                    url = url
                )
            )
        }

        // An empty list becomes null, so a repository with no remote URLs reports remotes as null,
        // never as an empty list.
        if (remotes.isEmpty()) return null

        return remotes
    }

    private fun toGitRemote(remoteBranch: GitRemoteBranch): GitRemote? {
        val name = remoteBranch.remote.name
        // An upstream whose remote has no URL leaves GitHead.upstream null.
        val url = remoteBranch.remote.firstUrl ?: return null

        return GitRemote(
            name = name,
            url = url
        )
    }
}
