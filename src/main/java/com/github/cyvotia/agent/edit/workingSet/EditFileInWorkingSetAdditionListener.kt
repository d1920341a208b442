/*
 * Relays each working-set addition to every application-level subscriber. The companion registers
 * the topic and also acts as a callable listener, so senders never touch the message bus
 * themselves.
 */
package com.github.cyvotia.agent.edit.workingSet

import com.github.cyvotia.platform.utils.events.AppLevelTopicRegistrar
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile

interface EditFileInWorkingSetAdditionListener {
  fun onWorkingSetAddition(project: Project, virtualFile: VirtualFile)

  companion object : AppLevelTopicRegistrar<EditFileInWorkingSetAdditionListener>(
    "copilot.edit.session.workingSet.addition", EditFileInWorkingSetAdditionListener::class.java
  ), WorkingSetAdditionListener {
    override fun onWorkingSetAddition(project: Project, virtualFile: VirtualFile) {
      // syncPublisher runs every subscriber on the caller's thread before this returns.
      ApplicationManager.getApplication().messageBus.syncPublisher(topic)
        .onWorkingSetAddition(project, virtualFile)
    }
  }
}
