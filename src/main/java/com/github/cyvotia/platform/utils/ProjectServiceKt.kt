/*
 * Builds ProjectService instances on top of the platform ProjectManager. The factory passes each
 * platform Project through projectProvider and keeps separate handler lists for open and close
 * events. When the service is created, it subscribes once to the application message bus, so
 * ProjectManager events run those lists. PlatformProjectService uses the identity mapping.
 */
package com.github.cyvotia.platform.utils

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.project.ProjectManager
import com.intellij.openapi.project.ProjectManagerListener

fun <T> ProjectService(projectProvider: (Project) -> T): ProjectService<T> {
    return object : ProjectService<T> {

        /**
         * Handlers are only appended and never removed. They run in the order they were
         * registered.
         */
        private val projectOpenedHandlers = mutableListOf<(T) -> Unit>()
        private val projectClosedHandlers = mutableListOf<(T) -> Unit>()

        init {
            ApplicationManager.getApplication().messageBus.connect()
                .subscribe(ProjectManager.TOPIC, object : ProjectManagerListener {
                    override fun projectOpened(project: Project) {
                        projectOpenedHandlers.invoke(project)
                    }

                    override fun projectClosed(project: Project) {
                        projectClosedHandlers.invoke(project)
                    }

                    private fun MutableList<(T) -> Unit>.invoke(project: Project) {
                        // projectProvider runs once per handler, so two registered handlers map
                        // the same project twice for a single event.
                        forEach { it(projectProvider(project)) }
                    }
                })
        }

        override fun getCurrentProject(): T {
            return projectProvider(project)
        }

        override fun getAllProjects(): List<T> {
            return ProjectManager.getInstance().openProjects.map { projectProvider(it) }
        }

        override fun onProjectOpened(handler: (T) -> Unit) {
            projectOpenedHandlers.add(handler)
        }

        override fun onProjectClosed(handler: (T) -> Unit) {
            projectClosedHandlers.add(handler)
        }
    }
}

fun PlatformProjectService(): ProjectService<Project> {
    return ProjectService { it }
}
