/*
 * Supplies the chat tool window to the IDE, and DumbAware keeps it available while indexing runs.
 * Constructing the factory first runs a fixed sequence of service initializations and
 * registrations, ending with registering the Java context provider. The platform's init hook then
 * builds a CopilotChatToolWindow from the given tool window. createToolWindowContent is left
 * empty, so all setup happens in the constructor and in init.
 */
package com.github.cyvotia.chat.window

import com.github.cyvotia.chat.contentExclusion.ContentExclusionStatusService
import com.github.cyvotia.chat.conversation.agent.workspace.WorkspaceFileWatcher
import com.github.cyvotia.chat.inline.EditorActionGutterIcon
import com.github.cyvotia.chat.inline.InlineChatIntention
import com.github.cyvotia.chat.inline.status.CachingInlineChatStatusService
import com.github.cyvotia.chat.inline.status.InlineChatStatusService
import com.github.cyvotia.chat.window.actions.EditorContextMenuActions
import com.github.cyvotia.codeReview.CodeReviewIntention
import com.github.cyvotia.completion.context.provider.ContextProvider
import com.github.cyvotia.completion.context.provider.java.JavaContextProvider
import com.github.cyvotia.github.feature.FeatureFlagService
import com.github.cyvotia.template.PromptTemplateService
import com.intellij.openapi.project.DumbAware
import com.intellij.openapi.project.Project
import com.intellij.openapi.wm.ToolWindow
import com.intellij.openapi.wm.ToolWindowFactory

class CopilotChatToolWindowFactory : ToolWindowFactory, DumbAware {
    /**
     * This runs once per factory instance, before the platform can call init on it. So every
     * service and registration here already exists by the time the window is built.
     */
    init {
        FeatureFlagService.init()
        InlineChatStatusService.init()
        CachingInlineChatStatusService.init()
        ContentExclusionStatusService.init()
        PromptTemplateService.init()
        InlineChatIntention.register()
        EditorActionGutterIcon.register()
        CodeReviewIntention.register()
        WorkspaceFileWatcher.init()
        EditorContextMenuActions.register()

        // Register context providers
        ContextProvider.register(
            JavaContextProvider,
        )
    }

    override fun init(toolWindow: ToolWindow) {
        CopilotChatToolWindow(toolWindow)
    }

    override fun createToolWindowContent(project: Project, toolWindow: ToolWindow) {
        // We don't need this, because we override init() and we do all initializing in the CopilotChatToolWindow constructor.
    }
}
