/*
 * Holds the registry of typed serializers and the mapping from a content's runtime type to its
 * serializer. Writing goes through getSerializer, while reading walks allSerializers in order and
 * keeps the first non-null result, so each type that can be stored must be listed in both places.
 */
package com.github.cyvotia.agent.message.serialize

import com.github.cyvotia.agent.message.MessageContent

internal object MessageContentSerializerFactory {
    /**
     * Order matters for reading: Hide comes first and the first serializer that returns content
     * wins, so moving entries can change which type an ambiguous string decodes to. Types routed
     * to the illegal serializer are absent here, so reading never produces them.
     */
    val allSerializers: List<TypedMessageContentSerializer<out MessageContent>> =
        listOf(
            HideMessageContentSerializer,
            MarkdownMessageContentSerializer,
            FileLinkButtonMessageContentSerializer,
            HtmlMessageContentSerializer,
            StepsMessageContentSerializer,
            ReferencesMessageContentSerializer,
            UserMessageContextMessageContentSerializer,
            ShareFeedbackMessageContentSerializer,
            AgentRoundMessageContentSerializer,
            CancelledMessageContentSerializer,
            ErrorMessageContentSerializer,
            FilterMessageContentSerializer,
            WorkingSetMessageContentSerializer,
            ElicitationRequestMessageContentSerializer,
            CodingAgentMessageContentSerializer,
            SubTurnMessageContentSerializer,
        )

    fun getSerializer(content: MessageContent): MessageContentSerializer {
        // Transient content is turned away before the type match, so even a type with its own
        // serializer throws on write when it is transient.
        if (content.isTransient()) {
            return IllegalMessageContentSerializer
        }

        // The when has no else branch, so a new content subtype needs a branch here before it
        // compiles; ShareFeedback and Cancelled are matched by equality as single instances.
        return when (content) {
            is MessageContent.Hide -> HideMessageContentSerializer
            is MessageContent.Markdown -> MarkdownMessageContentSerializer
            is MessageContent.FileLinkButton -> FileLinkButtonMessageContentSerializer
            is MessageContent.Html -> HtmlMessageContentSerializer
            is MessageContent.Steps -> StepsMessageContentSerializer
            is MessageContent.References -> ReferencesMessageContentSerializer
            is MessageContent.UserMessageContext -> UserMessageContextMessageContentSerializer
            MessageContent.ShareFeedback -> ShareFeedbackMessageContentSerializer
            is MessageContent.AgentRound -> AgentRoundMessageContentSerializer
            MessageContent.Cancelled -> CancelledMessageContentSerializer
            is MessageContent.Error -> ErrorMessageContentSerializer
            is MessageContent.Filter -> FilterMessageContentSerializer
            is MessageContent.ToolConfirmation -> IllegalMessageContentSerializer
            is MessageContent.ElicitationRequest -> ElicitationRequestMessageContentSerializer
            is MessageContent.CodingAgentMessage -> CodingAgentMessageContentSerializer
            is MessageContent.LoadingIndicator -> IllegalMessageContentSerializer
            is MessageContent.WorkingSet -> WorkingSetMessageContentSerializer
            is MessageContent.ContinueConfirmation -> IllegalMessageContentSerializer
            is MessageContent.SubTurn -> SubTurnMessageContentSerializer
        }
    }
}
