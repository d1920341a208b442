/*
 * Exposes ProjectManager's best-guess project through a helper object.
 */
package com.github.cyvotia.platform.utils

import com.intellij.openapi.project.Project
import com.intellij.openapi.project.ProjectManager

object ProjectUtils {
    fun getBestProject(): Project {
        return ProjectManager.getInstance().getBestProject()
    }
}
