/*
 * Publishes the removal of a working-set file component to application-level subscribers. The
 * companion owns the topic and can be called directly as a removal listener.
 */
package com.github.cyvotia.agent.edit.workingSet

import com.github.cyvotia.platform.utils.events.AppLevelTopicRegistrar
import com.intellij.openapi.application.ApplicationManager

interface EditFileInWorkingSetRemovalListener {
  fun onWorkingSetRemoval(fileComponent: FileInWorkingSetComponent)

  companion object : AppLevelTopicRegistrar<EditFileInWorkingSetRemovalListener>(
    "copilot.edit.session.workingSet.removal", EditFileInWorkingSetRemovalListener::class.java
  ), WorkingSetRemovalListener {
    override fun onWorkingSetRemoval(fileComponent: FileInWorkingSetComponent) {
      // Subscribers run synchronously on the caller's thread before this returns.
      ApplicationManager.getApplication().messageBus.syncPublisher(topic).onWorkingSetRemoval(fileComponent)
    }
  }
}
