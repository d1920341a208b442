/*
 * ChatMessage holds the state of one chat entry: its type and sender, rendered and raw content,
 * error, rating, references, steps, the confirmation exchange, the model and notifications. Many
 * fields are var and the collections are mutable, so an instance is updated in place after it is
 * built. Streamed text reaches it through appendRawContent, which merges each chunk into whatever
 * shape rawContent currently has. The companion builds the welcome message, pairing HTML content
 * with a Swing panel whose button confirms before opening a browser.
 */
package com.github.cyvotia.chat.message

import com.github.cyvotia.CopilotBundle
import com.github.cyvotia.chat.agent.RemoteAgent
import com.github.cyvotia.chat.conversation.agent.rpc.ChatAnnotation
import com.github.cyvotia.chat.conversation.agent.rpc.ChatNotification
import com.github.cyvotia.chat.conversation.agent.rpc.ConfirmationRequest
import com.github.cyvotia.chat.conversation.agent.rpc.ConfirmationResponse
import com.github.cyvotia.chat.conversation.agent.rpc.message.Step
import com.github.cyvotia.chat.input.ModelId
import com.github.cyvotia.chat.message.codeblock.diff.DocumentDiff
import com.github.cyvotia.chat.message.references.ChatReference
import com.github.cyvotia.chat.user.GitHubUser
import com.github.cyvotia.chat.user.Users
import com.github.cyvotia.platform.utils.observability.GitHubLogger
import com.github.cyvotia.platform.utils.observability.Logger
import com.intellij.ide.BrowserUtil
import com.intellij.openapi.ui.MessageDialogBuilder
import java.net.URI
import javax.swing.JButton
import javax.swing.JPanel
import kotlinx.datetime.Clock
import kotlinx.datetime.Instant
import kotlinx.html.b
import kotlinx.html.body
import kotlinx.html.p
import kotlinx.html.stream.createHTML

/**
 * As a data class, equals, hashCode and copy cover every constructor property, the Swing panel
 * included; copy is shallow, so a copy shares the same annotations, steps and notifications
 * collections. createdAt is taken at construction, and errorCode defaults to 0, not null.
 */
data class ChatMessage(
    val type: ChatMessageType,
    val user: GitHubUser? = null,
    var content: String = "",
    /**
     * The raw content: either a String or a list of ChatCompletionContentPart.
     */
    var rawContent: Any = "",

    var errorCode: Int? = 0,
    var errorReason: String? = null,
    val createdAt: Instant = Clock.System.now(),
    var deletedAt: Instant? = null,
    var rating: ChatMessageRating = ChatMessageRating.UNRATED,
    val followUp: ChatFollowUp? = null,
    val references: List<ChatReference> = emptyList(),
    val annotations: MutableList<ChatAnnotation> = mutableListOf(),
    var fullDiff: DocumentDiff? = null,
    val steps: MutableMap<String, Step> = mutableMapOf(),
    var turnId: String? = null,
    var status: ChatMessageStatus = ChatMessageStatus.OK,
    val agent: RemoteAgent? = null,
    val actionPanel: JPanel? = null,
    val ignoredSkills: List<String>? = null,
    var confirmationRequest: ConfirmationRequest? = null,
    var confirmationResponse: ConfirmationResponse? = null,
    var model: ModelId? = null,
    val notifications: MutableList<ChatNotification> = mutableListOf()
) {

    /**
     * Append raw content to the existing content.
     */
    fun appendRawContent(newContent: String) {
        // The branch is chosen by the runtime type: a String is concatenated ("Hel" plus "lo"
        // gives "Hello"), a list is merged part-wise, and any other value is replaced outright by
        // newContent.
        rawContent = when (val currentContent = rawContent) {
            is String -> currentContent + newContent
            is List<*> -> {
                // Erasure means this cast checks nothing at runtime; the elements are only used
                // through is-tests and identity comparison below.
                @Suppress("UNCHECKED_CAST")
                val contentParts = currentContent as List<ChatCompletionContentPart>
                // findLast picks the final Text part even when other parts follow it: [Text("a"),
                // P] plus "b" gives [Text("ab"), P].
                val lastTextPart = contentParts.findLast { it is ChatCompletionContentPart.Text }
                if (lastTextPart is ChatCompletionContentPart.Text) {
                    // map returns a new list; === compares identity, so only that exact instance
                    // is replaced, even if an equal Text appears earlier.
                    contentParts.map { part ->
                        if (part === lastTextPart) {
                            ChatCompletionContentPart.Text(text = part.text + newContent)
                        } else {
                            part
                        }
                    }
                } else {
                    // With no Text part at all, including an empty list, the chunk becomes a new
                    // Text part at the end.
                    contentParts + ChatCompletionContentPart.Text(text = newContent)
                }
            }
            else -> newContent
        }
    }

    companion object {
        private val log: Logger = GitHubLogger(HtmlContentComponent::class.java)

        fun welcomeMessage(user: String): ChatMessage {
            val copilotUser = Users.copilotUser
            val type = ChatMessageType.WELCOME
            val content = createHTML(prettyPrint = false).body {
                p {
                    +"Hi "
                    b { +"@$user" }
                    +", how can I help you?"
                }
                p {
                    +"I’m powered by AI, so surprises and mistakes are possible. Make sure to verify any generated code or suggestions, and "
                    +"share feedback"
                    +" so that we can learn and improve."
                }
            }.toString()

            // Left-aligned flow with zero gaps; the empty border adds 8 pixels at the top and 9 on
            // the left.
            val panel = JPanel().apply {
                layout = java.awt.FlowLayout(java.awt.FlowLayout.LEFT, 0, 0)
                border = javax.swing.BorderFactory.createEmptyBorder(8, 9, 0, 0)
            }
            val feedbackButton = JButton("Share feedback").apply {
                addActionListener {
                    val warning = MessageDialogBuilder.yesNo(
                        CopilotBundle.get("copilot.chat.open.url.warning.title"),
                        CopilotBundle.get("copilot.chat.open.url.warning.message", "https://aka.ms/copilot-jetbrains-feedback")
                    )
                        .yesText("Continue")
                        .noText("Cancel")
                        .asWarning()
                    // The button is the dialog's parent, and the browser opens only when the user
                    // picks Continue.
                    if (warning.ask(this@apply)) {
                        BrowserUtil.browse(URI("https://aka.ms/copilot-jetbrains-feedback"))
                    }
                }
            }
            panel.add(feedbackButton)
            // Content is passed positionally; rawContent keeps its empty default, so
            // appendRawContent on this message would start from an empty String.
            return ChatMessage(type, copilotUser, content, actionPanel = panel)
        }
    }
}
