/*
 * Defines an application-wide topic for files added as chat references. The companion implements
 * ReferenceAdditionListener by forwarding each call to every subscriber of that topic.
 */
package com.github.cyvotia.chat.references

import com.github.cyvotia.platform.utils.events.AppLevelTopicRegistrar
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile

/**
 * Listens to the reference addition.
 */
interface ChatReferenceAdditionListener {
    fun onReferenceAddition(project: Project, virtualFile: VirtualFile)

    companion object : AppLevelTopicRegistrar<ChatReferenceAdditionListener>(
	"copilot.chat.session.reference.addition", ChatReferenceAdditionListener::class.java
    ), ReferenceAdditionListener {
	// syncPublisher delivers the project and file to each subscriber in turn before returning.
	override fun onReferenceAddition(project: Project, virtualFile: VirtualFile) =
	    ApplicationManager.getApplication().messageBus.syncPublisher(topic)
		.onReferenceAddition(project, virtualFile)
    }
}
