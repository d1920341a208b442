/*
 * Models one chat message produced by the agent or the Copilot user, and builds the standard
 * welcome message. Message parts live in a Graph of MessageContent. The two computed properties
 * read that graph through reveal() and filter it by content subtype. Several fields are mutable,
 * so status, turn and confirmation data can be filled in after construction. The companion factory
 * and the private html extension together build the greeting: an HTML block followed by a
 * ShareFeedback item.
 */
@file:JvmName("CopilotAgentMessageKt")
@file:JvmMultifileClass

package com.github.cyvotia.agent.message

import com.github.cyvotia.agent.util.Graph
import com.github.cyvotia.chat.agent.RemoteAgent
import com.github.cyvotia.chat.conversation.agent.rpc.ChatNotification
import com.github.cyvotia.chat.conversation.agent.rpc.ConfirmationRequest
import com.github.cyvotia.chat.conversation.agent.rpc.ConfirmationResponse
import com.github.cyvotia.chat.conversation.agent.rpc.command.ModelInformation
import com.github.cyvotia.chat.input.ModelId
import com.github.cyvotia.chat.message.ChatFollowUp
import com.github.cyvotia.chat.message.codeblock.diff.DocumentDiff
import com.github.cyvotia.chat.message.references.ChatReference
import com.github.cyvotia.chat.user.GitHubUser
import com.github.cyvotia.chat.user.Users
import com.intellij.openapi.editor.Editor
import kotlinx.datetime.Clock
import kotlinx.datetime.Instant
import kotlinx.html.b
import kotlinx.html.body
import kotlinx.html.br
import kotlinx.html.p
import kotlinx.html.stream.createHTML

/**
 * As a data class, equals, hashCode and copy use every constructor property, including the mutable
 * ones. By default, notifications is a new mutable list per instance, createdAt is set at
 * construction, and chatMode starts as "Agent".
 */
data class CopilotAgentMessage(
    val type: CopilotAgentMessageType,
    val user: GitHubUser,
    var stringContent: String = "",
    var rawContent: Any = "",
    override val contents: Graph<MessageContent> = Graph(),
    val createdAt: Instant = Clock.System.now(),
    var deletedAt: Instant? = null,
    val followUp: ChatFollowUp? = null,
    var fullDiff: DocumentDiff? = null,
    override var turnId: String? = null,
    var status: CopilotAgentMessageStatus = CopilotAgentMessageStatus.OK,
    var agent: RemoteAgent? = null,
    val ignoredSkills: List<String>? = null,
    var confirmationRequest: ConfirmationRequest? = null,
    var confirmationResponse: ConfirmationResponse? = null,
    var model: ModelId? = null,
    var modelInformation: ModelInformation? = null,
    val notifications: List<ChatNotification> = mutableListOf(),
    override var chatMode: String? = "Agent",
    override var customChatModeId: String? = null,
    var editor: Editor? = null,
) : Message() {
    companion object {
        /**
         * Builds the greeting HTML first and the ShareFeedback item second, so they appear in that
         * order.
         */
        fun welcomeMessage(user: GitHubUser) =
            welcomeMessage(
                Graph<MessageContent>().apply {
                    html(user)
                    add(MessageContent.ShareFeedback)
                },
            )

        /**
         * Always uses Users.copilotUser and the WELCOME type with the caller's contents; every
         * other field keeps its default.
         */
        fun welcomeMessage(contents: Graph<MessageContent>) =
            CopilotAgentMessage(
                user = Users.copilotUser,
                type = CopilotAgentMessageType.WELCOME,
                contents = contents,
            )
    }

    /**
     * Flattens the references of every References item, keeping the order from reveal(); the
     * result is empty if there are none.
     */
    val references: List<ChatReference>
        get() =
            contents
                .reveal()
                .filterIsInstance<MessageContent.References>()
                .flatMap { it.references }

    /**
     * True only if some WorkingSet item has at least one file, so WorkingSet items with empty file
     * lists do not count.
     */
    val hasRestorableWorkingSet
        get() =
            contents
                .reveal()
                .filterIsInstance<MessageContent.WorkingSet>()
                .flatMap { it.files }
                .any()
}

/**
 * Appends one Html item holding a compact, non-pretty-printed body. The user name goes in as
 * kotlinx.html text, which is escaped.
 */
private fun Graph<MessageContent>.html(user: GitHubUser) {
    add(
        MessageContent.Html(
            createHTML(prettyPrint = false)
                .body {
                    p {
                        +"Hi "
                        b {
                            +("@${user.name}")
                        }
                        +", how can I help you?"
                    }

                    br()

                    p {
                        +"I’m powered by AI, so surprises and mistakes are possible. Make sure to verify any generated code or suggestions, and "
                        +"share feedback"
                        +" so that we can learn and improve."
                    }
                },
        ),
    )
}
