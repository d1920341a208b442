/*
 * Message-bus contract for adding files to and removing files from the agent working set. The
 * companion holds the topic and helpers that publish synchronously to its subscribers, so callers
 * need only a project and the file.
 */
package com.github.cyvotia.agent.workingSet

import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.util.messages.Topic

interface AgentFileInWorkingSetListener {

	companion object {
		val TOPIC = Topic.create("copilot.agent.session.workingSet", AgentFileInWorkingSetListener::class.java)

		fun syncWorkingSetAddition(
			project: Project,
			virtualFile: VirtualFile
		) {
			project.messageBus.syncPublisher(TOPIC).onWorkingSetAddition(virtualFile)
		}

		fun syncWorkingSetRemoval(
			project: Project,
			virtualFile: VirtualFile
		) {
			project.messageBus.syncPublisher(TOPIC).onWorkingSetRemoval(virtualFile)
		}
	}

	fun onWorkingSetAddition(virtualFile: VirtualFile)

	fun onWorkingSetRemoval(virtualFile: VirtualFile)
}
