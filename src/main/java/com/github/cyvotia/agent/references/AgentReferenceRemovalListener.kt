/*
 * Declares an application-wide message bus topic for reference removals in an agent session. The
 * companion object registers the topic and implements ReferenceRemovalListener, so calling it
 * relays each removed ReferenceComponent to all subscribers.
 */
package com.github.cyvotia.agent.references

import com.github.cyvotia.context.references.components.ReferenceComponent
import com.github.cyvotia.platform.utils.events.AppLevelTopicRegistrar
import com.intellij.openapi.application.ApplicationManager

/**
 * The agent reference removal listener is used to listen the reference removal inside the agent session.
 */
fun interface AgentReferenceRemovalListener {
    fun onReferenceRemoval(referenceComponent: ReferenceComponent)

    companion object : AppLevelTopicRegistrar<AgentReferenceRemovalListener>(
        "copilot.agent.session.reference.removal",
        AgentReferenceRemovalListener::class.java
    ), ReferenceRemovalListener {
        override fun onReferenceRemoval(referenceComponent: ReferenceComponent) {
            // Delivery is synchronous: subscriber handlers finish before this call returns.
            ApplicationManager.getApplication().messageBus.syncPublisher(topic).onReferenceRemoval(referenceComponent)
        }
    }
}
