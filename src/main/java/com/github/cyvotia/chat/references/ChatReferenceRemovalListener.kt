/*
 * Defines an application-wide topic for chat references being removed. The companion implements
 * ReferenceRemovalListener by relaying each removed component to all subscribers of that topic.
 */
package com.github.cyvotia.chat.references

import com.github.cyvotia.context.references.components.ReferenceComponent
import com.github.cyvotia.platform.utils.events.AppLevelTopicRegistrar
import com.intellij.openapi.application.ApplicationManager

/**
 * Listens to the reference removal.
 */
interface ChatReferenceRemovalListener {
    fun onReferenceRemoval(referenceComponent: ReferenceComponent)

    companion object : AppLevelTopicRegistrar<ChatReferenceRemovalListener>(
	"copilot.chat.session.reference.removal", ChatReferenceRemovalListener::class.java
    ), ReferenceRemovalListener {
	// The publish is synchronous, so subscribers finish handling the removal before this call
	// returns.
	override fun onReferenceRemoval(referenceComponent: ReferenceComponent) =
	    ApplicationManager.getApplication().messageBus.syncPublisher(topic).onReferenceRemoval(referenceComponent)
    }
}
