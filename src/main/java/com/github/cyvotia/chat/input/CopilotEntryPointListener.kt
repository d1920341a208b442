/*
 * Callback contract for receiving entry-point content with an optional project.
 */
package com.github.cyvotia.chat.input

import com.intellij.openapi.project.Project

interface CopilotEntryPointListener {
    fun onEntryPoint(content: String, project: Project?)
}
