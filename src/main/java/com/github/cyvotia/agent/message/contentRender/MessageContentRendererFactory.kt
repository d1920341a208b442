/*
 * Keeps one list of content renderers per project, filled once at construction. It chooses a
 * renderer for a message by asking each renderer, in registration order, whether it applies.
 */
package com.github.cyvotia.agent.message.contentRender

import com.github.cyvotia.agent.message.MessageContent
import com.intellij.openapi.components.Service
import com.intellij.openapi.project.Project

@Service(Service.Level.PROJECT)
@Suppress("UNCHECKED_CAST", "UnstableApiUsage")
class MessageContentRendererFactory(
    val project: Project
) {
    /**
     * Only the init block adds to this list. Its order decides which renderer wins if several
     * apply.
     */
    private val renderers = mutableListOf<MessageContentRenderer<*>>()
    private fun registerRenderer(renderer: MessageContentRenderer<*>) {
        renderers.add(renderer)
    }

    fun <T : MessageContent> getRenderer(content: T): MessageContentRenderer<T>? {
        // Returns null when nothing applies. Generics are erased, so the cast itself never checks
        // T; correctness rests on isApplicable's class match.
        return renderers.firstOrNull { it.isApplicable(content) } as? MessageContentRenderer<T>
    }

    /**
     * The renderers property is declared above this block, so it is initialized before these calls
     * run.
     */
    init {
        registerRenderer(MarkdownRenderer(project))
        registerRenderer(ShareFeedbackRenderer())
        registerRenderer(HtmlRenderer())
        registerRenderer(StepsRenderer())
        registerRenderer(ReferencesRenderer(project))
        registerRenderer(UserMessageContextRenderer(project))
        registerRenderer(AgentRoundRenderer(project))
        registerRenderer(FilterRenderer())
        registerRenderer(ErrorRenderer())
        registerRenderer(CancelledRenderer())
        registerRenderer(ToolConfirmationRenderer(project))
        registerRenderer(ContinueConfirmationRenderer(project))
        registerRenderer(ElicitationRequestRenderer(project))
        registerRenderer(CodingAgentMessageRenderer(project))
        registerRenderer(LoadingIndicatorRenderer())
        registerRenderer(SubTurnRenderer(project))
    }
}
