/*
 * Keeps the latest test results for each project and answers for the current one. A listener is
 * attached to every project already open and to each project opened later, and a closed project's
 * entry is removed, so the map holds only open projects.
 */
@file:JvmName("TestFailuresServiceKt")

package com.github.cyvotia.chat.conversation.agent.context.skill.test.failure

import com.github.cyvotia.platform.utils.ProjectService
import java.util.concurrent.ConcurrentHashMap

fun TestFailuresService(
    projectService: ProjectService<Project> = TestFailuresProjectService()
) = object : TestFailuresService {

    private val projectTestFailures = ConcurrentHashMap<Project, List<TestResult>>()

    init {
        initTestFailuresListeners()
    }

    override fun getTestFailures(): List<TestResult>? = projectTestFailures[projectService.getCurrentProject()]

    private fun initTestFailuresListeners() {
        projectService.getAllProjects().forEach(::addTestFailuresListener)
        projectService.onProjectOpened(::addTestFailuresListener)
        projectService.onProjectClosed(projectTestFailures::remove)
    }

    private fun addTestFailuresListener(project: Project) {
        project.addTestFailureListener {
            // An empty report removes the entry, so getTestFailures returns null, not an empty
            // list, once the tests pass.
            if (it.isEmpty()) {
                projectTestFailures.remove(project)
            } else {
                projectTestFailures[project] = it
            }
        }
    }
}
