// Stand-in for the IntelliJ Platform: ProjectActivity (a suspend startup activity), written from the plug-in's call sites.
package com.intellij.openapi.startup

import com.intellij.openapi.project.Project

interface ProjectActivity {
    suspend fun execute(project: Project)
}
