/*
 * Models one message in an edit session and builds a fixed welcome message. The primary
 * constructor holds metadata such as the working set, diff, turn, status and model, while the
 * content list is filled separately; the secondary constructor takes an optional text body and
 * appends it as the first Markdown entry. Several fields are mutable, so a message can be updated
 * after creation, for example marked deleted or given its diff and turn. The welcome factory pairs
 * an HTML greeting with a Swing panel whose button opens an external page only after the user
 * confirms.
 */
package com.github.cyvotia.agent.edit.message

import com.github.cyvotia.CopilotBundle
import com.github.cyvotia.agent.edit.message.workingSet.EditReference
import com.github.cyvotia.agent.edit.message.workingSet.FileEditReference
import com.github.cyvotia.chat.conversation.agent.rpc.command.ModelInformation
import com.github.cyvotia.chat.input.ModelId
import com.github.cyvotia.chat.message.ChatMessageType
import com.github.cyvotia.chat.message.HtmlContentComponent
import com.github.cyvotia.chat.message.codeblock.diff.DocumentDiff
import com.github.cyvotia.chat.user.GitHubUser
import com.github.cyvotia.chat.user.Users
import com.github.cyvotia.platform.utils.observability.GitHubLogger
import com.github.cyvotia.platform.utils.observability.Logger
import com.intellij.ide.BrowserUtil
import com.intellij.openapi.ui.MessageDialogBuilder
import java.awt.FlowLayout
import java.net.URI
import javax.swing.BorderFactory
import javax.swing.JButton
import javax.swing.JPanel
import kotlinx.datetime.Clock
import kotlinx.datetime.Instant
import kotlinx.html.b
import kotlinx.html.body
import kotlinx.html.p
import kotlinx.html.stream.createHTML

/**
 * Represents a message in the edit session.
 * @property turnId used to track a conversation turn related to this message.
 */
data class EditMessage(
    val type: ChatMessageType,
    val user: GitHubUser? = null,
    val createdAt: Instant = Clock.System.now(),
    var deletedAt: Instant? = null,
    val workingSet: List<EditReference> = listOf(),
    var fullDiff: DocumentDiff? = null,
    var turnId: String? = null,
    var status: EditMessageStatus = EditMessageStatus.Ok,
    val actionPanel: JPanel? = null,
    val model: ModelId? = null,
    var modelInformation: ModelInformation? = null,
) {
    /**
     * Because content is declared in the class body rather than as a constructor parameter,
     * data-class equality, copy and toString ignore it. This constructor is the way to seed it
     * with text, and a null content leaves the list empty.
     */
    constructor(
        type: ChatMessageType,
        user: GitHubUser? = null,
        content: String? = null,
        createdAt: Instant = Clock.System.now(),
        deletedAt: Instant? = null,
        workingSet: List<EditReference> = listOf(),
        fullDiff: DocumentDiff? = null,
        turnId: String? = null,
        status: EditMessageStatus = EditMessageStatus.Ok,
        actionPanel: JPanel? = null,
        model: ModelId? = null,
        modelInformation: ModelInformation? = null,
    ) : this(
        type,
        user,
        createdAt,
        deletedAt,
        workingSet,
        fullDiff,
        turnId,
        status,
        actionPanel,
        model,
        modelInformation
    ) {
        if (content != null) {
            this.content.add(EditMessageContent.Markdown(content))
        }
    }

    /**
     * The primary constructor initializes this before the secondary constructor's body runs, so
     * the append above always finds a list to add to.
     */
    val content = mutableListOf<EditMessageContent>()

    fun hasRestorableFiles(): Boolean {
        // True only when some file reference still holds its original text. An empty working set,
        // or one with only non-file references, gives false.
        return this.workingSet.any { it is FileEditReference && it.originalContent != null }
    }

    companion object {
        private val log: Logger = GitHubLogger(HtmlContentComponent::class.java)

        fun welcomeMessage(user: String): EditMessage {
            val copilotUser = Users.copilotUser
            val type = ChatMessageType.WELCOME
            val content = createHTML(prettyPrint = false).body {
                p {
                    +"Hi "
                    b { +"@$user" }
                    +", how can I help you?"
                }
                p {
                    +"Start your editing session by defining a set of files that you want to work with."
                    +" Then ask Copilot for the changes you want to make."
                }
                p {
                    +"I’m powered by AI, so surprises and mistakes are possible. Review output carefully before use."
                }
            }

            val actionPanel = JPanel().apply {
                layout = FlowLayout(FlowLayout.LEFT, 0, 0)
                border = BorderFactory.createEmptyBorder(8, 9, 0, 0)

                val feedbackButton = JButton("Share feedback").apply {
                    addActionListener {
                        val title = CopilotBundle.get("copilot.chat.open.url.warning.title")
                        val message =
                            CopilotBundle.get(
                                "copilot.chat.open.url.warning.message",
                                "https://aka.ms/copilot-jetbrains-feedback"
                            )
                        val response =
                            MessageDialogBuilder.yesNo(title, message).yesText("Continue").noText("Cancel").asWarning()
                        // The dialog is parented to the button, and the browser opens only when
                        // the user picks Continue; choosing Cancel or closing the dialog does
                        // nothing.
                        if (response.ask(this)) {
                            BrowserUtil.browse(URI("https://aka.ms/copilot-jetbrains-feedback"))
                        }
                    }
                }
                add(feedbackButton)
            }

            // Passing a String in the third position selects the secondary constructor, so the
            // HTML becomes the single Markdown content entry.
            return EditMessage(type, copilotUser, content, actionPanel = actionPanel)
        }
    }
}
