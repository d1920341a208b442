/*
 * Models each piece of content a conversation message can hold as a variant of one sealed
 * interface, from plain text and errors to interactive confirmation prompts and nested sub-turns.
 * Variants whose value changes over time extend PropertyChangeAwareMessageContent, keep their
 * state in observable delegates and offer a typed add*ChangeListener that registers under the
 * property's name. Immutable variants are plain data classes or objects. isTransient marks content
 * that is temporary, and the hide/reveal extensions wrap and unwrap content without losing the
 * transient flag.
 */
package com.github.cyvotia.agent.message

import com.github.cyvotia.agent.message.contentRender.LoadingIndicatorState
import com.github.cyvotia.agent.util.Graph
import com.github.cyvotia.chat.conversation.agent.rpc.ChatAnnotation
import com.github.cyvotia.chat.conversation.agent.rpc.message.Step
import com.github.cyvotia.chat.conversation.agent.tool.ToolConfirmationRequest
import com.github.cyvotia.chat.message.references.ChatReference
import com.github.cyvotia.github.codingAgent.lsp.CodingAgentMessageRequest
import com.github.cyvotia.mcp.agent.lsp.MCPElicitationRequest
import com.github.cyvotia.chat.conversation.agent.rpc.message.AgentRound as CopilotAgentRound

/** Represents the content of a message in the conversation flow */
sealed interface MessageContent {
    /**
     * Defaults to false; Hide, ToolConfirmation, ContinueConfirmation, ElicitationRequest and
     * LoadingIndicator override it below.
     */
    fun isTransient(): Boolean = false

    /**
     * Wraps another content value; isTransient forwards to the wrapped value, so hiding a loading
     * indicator still reports it as transient.
     */
    data class Hide(val content: MessageContent) : MessageContent {
        override fun isTransient(): Boolean = content.isTransient()
    }

    /**
     * The text and annotations live in one observable MarkdownData value, so replacing data is a
     * single change that listeners see as an old and new pair.
     */
    class Markdown(data: MarkdownData) : PropertyChangeAwareMessageContent() {
        var data: MarkdownData by delegateObservable(data)

        /**
         * Convenience for plain text, with annotations defaulting to an empty list.
         */
        constructor(text: String, annotations: List<ChatAnnotation> = emptyList()) : this(MarkdownData(text, annotations))

        /**
         * Registers under the key "data", the same name as the observable property above, so the
         * listener receives the previous and new MarkdownData.
         */
        fun addDataChangeListener(listener: (MarkdownData, MarkdownData) -> Unit) {
            addPropertyChangeListener("data", listener)
        }
    }

    data class FileLinkButton(val basename: String, val uri: String) : MessageContent
    data class Html(val html: String) : MessageContent

    /**
     * Holds two observable properties, each with its own listener method, so a collapse toggle and
     * a step list update notify different listeners.
     */
    class Steps(steps: List<Step>, collapsed: Boolean = true) : PropertyChangeAwareMessageContent() {
        var steps: List<Step> by delegateObservable(steps)
        var collapsed: Boolean by delegateObservable(collapsed)

        fun addStepsChangeListener(listener: (List<Step>, List<Step>) -> Unit) {
            addPropertyChangeListener("steps", listener)
        }

        fun addCollapsedChangeListener(listener: (Boolean, Boolean) -> Unit) {
            addPropertyChangeListener("collapsed", listener)
        }
    }

    class References(references: List<ChatReference>) : PropertyChangeAwareMessageContent() {
        var references: List<ChatReference> by delegateObservable(references)

        fun addReferencesChangeListener(listener: (List<ChatReference>, List<ChatReference>) -> Unit) {
            addPropertyChangeListener("references", listener)
        }
    }

    data class UserMessageContext(val references: List<ChatReference>, val currentFileUri: String? = null) : MessageContent

    data class WorkingSet(var files: List<WorkingSetData>) : MessageContent

    data object ShareFeedback : MessageContent

    class AgentRound(agentRound: CopilotAgentRound) : PropertyChangeAwareMessageContent() {
        var agentRound: CopilotAgentRound by delegateObservable(agentRound)

        fun addAgentRoundChangeListener(listener: (CopilotAgentRound, CopilotAgentRound) -> Unit) {
            addPropertyChangeListener("agentRound", listener)
        }
    }

    data class Filter(val message: String) : MessageContent
    data class Error(
        val message: String,
        val code: Int?,
        val reason: String?,
        val modelName: String?,
        val modelProviderName: String?,
    ) : MessageContent

    data object Cancelled : MessageContent

    data class ToolConfirmation(
        val request: ToolConfirmationRequest,
        var submitted: Boolean = false,
    ) : MessageContent {
        override fun isTransient(): Boolean = true
    }

    data class ContinueConfirmation(
        val messageParts: List<MessagePart>,
        var submitted: Boolean = false,
    ) : MessageContent {
        override fun isTransient(): Boolean = true

        companion object {
            fun withMessage(message: String): ContinueConfirmation =
                ContinueConfirmation(listOf(MessagePart.Text(message)))

            /**
             * Runs the lambda on a fresh MessageBuilder and uses the parts in call order; for
             * example, text("a") then actionLink("b", OpenSettingsCopilotChat) yields Text("a")
             * followed by an ActionLink.
             */
            fun build(builder: MessageBuilder.() -> Unit): ContinueConfirmation {
                val messageBuilder = MessageBuilder()
                messageBuilder.builder()
                return ContinueConfirmation(messageBuilder.parts)
            }
        }
    }

    sealed class MessagePart {
        data class Text(val text: String) : MessagePart()
        data class ActionLink(val text: String, val action: ActionLinkType) : MessagePart()
    }

    /**
     * Collects message parts by appending, so the order of text and actionLink calls is the order
     * in which the parts appear.
     */
    class MessageBuilder {
        internal val parts = mutableListOf<MessagePart>()

        fun text(text: String) {
            parts.add(MessagePart.Text(text))
        }

        fun actionLink(text: String, action: ActionLinkType) {
            parts.add(MessagePart.ActionLink(text, action))
        }
    }

    enum class ActionLinkType {
        OpenSettingsCopilotChat
    }

    class ElicitationRequest(
        val request: MCPElicitationRequest,
        var submittedData: Map<String, Any>? = null,
        isSubmitted: Boolean = false,
    ) : PropertyChangeAwareMessageContent() {
        var isSubmitted: Boolean by delegateObservable(isSubmitted)

        /**
         * Transient only while unsubmitted: once isSubmitted becomes true the request stops being
         * transient.
         */
        override fun isTransient(): Boolean = !isSubmitted

        fun addIsSubmittedChangeListener(listener: (Boolean, Boolean) -> Unit) {
            addPropertyChangeListener("isSubmitted", listener)
        }
    }

    class CodingAgentMessage(val request: CodingAgentMessageRequest) : MessageContent

    class LoadingIndicator(state: LoadingIndicatorState) : PropertyChangeAwareMessageContent() {
        var state: LoadingIndicatorState by delegateObservable(state)

        /**
         * Always transient, whatever its current state.
         */
        override fun isTransient(): Boolean = true

        fun addStateChangeListener(listener: (LoadingIndicatorState, LoadingIndicatorState) -> Unit) {
            addPropertyChangeListener("state", listener)
        }
    }

    class SubTurn(
        val turnId: String,
        val parentTurnId: String,
        val contents: Graph<MessageContent> = Graph(),
    ) : PropertyChangeAwareMessageContent() {
        /**
         * Fires a change event for [contents], whose graph is mutated in place
         * rather than reassigned, so listeners are told about the change.
         */
        fun notifyContentsChanged() {
            firePropertyChange("contents", contents, contents)
        }

        fun addContentsChangeListener(listener: (Graph<MessageContent>, Graph<MessageContent>) -> Unit) {
            addPropertyChangeListener("contents", listener)
        }
    }
}

/**
 * Returns a value that is already hidden unchanged, so repeated calls never nest wrappers; calling
 * hide twice on x still gives Hide(x).
 */
fun MessageContent.hide(): MessageContent {
    return if (this is MessageContent.Hide) this else MessageContent.Hide(this)
}


/**
 * Removes exactly one Hide layer, which is enough because hide never nests; content that is not
 * hidden is returned as is.
 */
fun MessageContent.reveal(): MessageContent {
    return if (this is MessageContent.Hide) content else this
}

/**
 * Maps every element through the single-value reveal, producing a new list in the same order.
 */
fun Iterable<MessageContent>.reveal(): Iterable<MessageContent> {
    return map { it.reveal() }
}
