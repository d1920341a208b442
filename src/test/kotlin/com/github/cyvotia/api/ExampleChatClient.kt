/*
 * Builds one CopilotChatService query per ask with the question, the file as context, Agent mode,
 * a new session and no welcome message, and keeps the session id the query reports. Each outcome
 * is appended to events as "complete", "cancel" or "error <code> <message>" under the list's lock,
 * because the test reads the list from its own thread.
 */
package com.github.cyvotia.api

import com.intellij.openapi.actionSystem.impl.SimpleDataContext
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile

/** Plays another plug-in that asks the chat a question about a file through the public API. */
class ExampleChatClient(private val project: Project) {
    val events = mutableListOf<String>()
    var sessionId: String? = null

    fun ask(question: String, file: VirtualFile) {
        project.service<CopilotChatService>().query(SimpleDataContext.getProjectContext(project)) {
            withInput(question)
            withContextFiles(file)
            withAgentMode()
            withNewSession()
            hideWelcomeMessage()
            withSessionIdReceiver { sessionId = it }
            onComplete { synchronized(events) { events += "complete" } }
            onError { message, code, _, _, _ -> synchronized(events) { events += "error $code $message" } }
            onCancel { synchronized(events) { events += "cancel" } }
        }
    }
}
