/*
 * Callback for a file joining a working set, implemented by the addition topic's companion.
 */
package com.github.cyvotia.agent.edit.workingSet

import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile

interface WorkingSetAdditionListener {
  fun onWorkingSetAddition(project: Project, virtualFile: VirtualFile)
}
