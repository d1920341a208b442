/*
 * Callback contract that receives entry-point content and an optional project.
 */
package com.github.cyvotia.agent.edit.input

import com.intellij.openapi.project.Project

interface CopilotEntryPointListener {
    fun onEntryPoint(content: String, project: Project?)
}
