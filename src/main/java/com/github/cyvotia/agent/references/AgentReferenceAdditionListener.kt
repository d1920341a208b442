/*
 * Declares an application-wide message bus topic for reference additions inside an agent session.
 * The companion object registers that topic and also acts as a ReferenceAdditionListener, so
 * callers can invoke it directly to broadcast each addition to every subscriber.
 */
package com.github.cyvotia.agent.references

import com.github.cyvotia.platform.utils.events.AppLevelTopicRegistrar
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile

/**
 * The agent reference addition listener is used to listen the reference addition inside the agent session.
 */
fun interface AgentReferenceAdditionListener {
    fun onReferenceAddition(project: Project, virtualFile: VirtualFile)

    companion object : AppLevelTopicRegistrar<AgentReferenceAdditionListener>(
        "copilot.agent.session.reference.addition",
        AgentReferenceAdditionListener::class.java
    ), ReferenceAdditionListener {
        override fun onReferenceAddition(project: Project, virtualFile: VirtualFile) {
            // The sync publisher calls every subscriber on the caller's thread before returning,
            // so handlers run within this call.
            ApplicationManager.getApplication().messageBus.syncPublisher(topic).onReferenceAddition(project, virtualFile)
        }
    }
}
