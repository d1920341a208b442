/*
 * Handles a show-message JSON-RPC request by showing a modal dialog, then answers with a
 * two-element array holding the chosen action or an error. handleMessage returns an AsyncPromise
 * at once and does the work in a coroutine on the plugin's scope. The dialog runs on the UI thread
 * through invokeAndWait, which blocks that coroutine until the user closes it. Every branch,
 * including a thrown exception, resolves the promise with either [action, null] or [null,
 * RpcError].
 */
package com.github.cyvotia.common

import com.github.cyvotia.CopilotPluginService
import com.github.cyvotia.chat.conversation.agent.rpc.RpcError
import com.github.cyvotia.lang.agent.notifications.MessageActionItem
import com.github.cyvotia.lang.agent.rpc.JsonRpcRequestListener
import com.github.cyvotia.util.ApplicationUtil
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.ui.Messages
import kotlinx.coroutines.launch
import org.jetbrains.concurrency.AsyncPromise
import org.jetbrains.concurrency.Promise

class CopilotMessageListener :
    JsonRpcRequestListener<CopilotMessageListener.ShowMessageParams, Array<Any?>> {

    override fun getRequestType(): Class<ShowMessageParams> =
        ShowMessageParams::class.java

    override fun getResponseType(): Class<Array<Any?>> =
        Array<Any?>::class.java

    /** Wire enum: integers 1..5 */
    enum class MessageType(val code: Int) {
        Error(1), Warning(2), Info(3), Log(4), Debug(5);

        companion object {
            /**
             * Returns null for any code outside 1..5; handleMessage checks that range before
             * calling this, so its non-null assertion holds.
             */
            fun fromCode(code: Int): MessageType? = values().firstOrNull { it.code == code }
        }
    }

    enum class Location { Panel, Inline }

    data class ShowMessageParams(
        val type: Int,                   // 1..5 (see MessageType)
        val message: String,
        val title: String,
        val actions: List<MessageActionItem>? = null,
        val location: Location,
        val panelContext: ShowMessagePanelContext? = null
    )

    data class ShowMessagePanelContext(
        val conversationId: String,
        val turnId: String
    )

    override fun handleMessage(request: ShowMessageParams): Promise<Array<Any?>> {
        val promise = AsyncPromise<Array<Any?>>()

        CopilotPluginService.coroutineScope.launch {
            try {
                val typeCode = request.type
                // An out-of-range type such as 7 is answered with a 400 error instead of reaching
                // the non-null assertion below.
                if (typeCode !in 1..5) {
                    promise.setResult(arrayOf(null, RpcError(400, "Invalid 'type' value. Expected 1|2|3|4|5.")))
                    return@launch
                }

                val type = MessageType.fromCode(typeCode)!!
                // A missing or empty actions list falls back to a single "OK" button, so the
                // dialog always has at least one option.
                val actions = request.actions?.takeIf { it.isNotEmpty() }
                    ?: listOf(MessageActionItem().apply { title = "OK" })

                val options = actions.map { it.title }.toTypedArray()

                val title: String? = request.title
                val messageText = request.message

                when (request.location) {
                    Location.Panel -> {
                        // Stays -1 if the dialog closes without a button press, because showDialog
                        // reports that case as -1.
                        var result = -1
                        ApplicationManager.getApplication().invokeAndWait {
                            val project = ApplicationUtil.findCurrentProject()
                            val icon = when (type) {
                                MessageType.Error -> Messages.getErrorIcon()
                                MessageType.Warning -> Messages.getWarningIcon()
                                MessageType.Info, MessageType.Log, MessageType.Debug -> Messages.getInformationIcon()
                            }
                            // Passing 0 makes the first action the default button.
                            result = com.intellij.openapi.ui.Messages.showDialog(
                                project, messageText, title, options, 0, icon
                            )
                        }

                        // A negative result means the dialog was dismissed, so the action is null.
                        // Clicking the second of ["Yes", "No"] gives result 1 and an item titled
                        // "No".
                        val selectedAction = if (result >= 0) {
                            MessageActionItem().apply { this.title = options.getOrNull(result) ?: "OK" }
                        } else null

                        // Response is ARRAY: [MessageActionItem? , RpcError?]
                        promise.setResult(arrayOf(selectedAction, null))
                    }

                    Location.Inline -> {
                        // Inline messages show nothing and are answered with a 501 error.
                        promise.setResult(arrayOf(null, RpcError(501, "Inline messages are not supported yet")))
                    }
                }
            } catch (t: Throwable) {
                // Any throwable becomes a 500 error, so the caller's promise is always resolved.
                promise.setResult(arrayOf(null, RpcError(500, t.message ?: "Internal error")))
            }
        }

        return promise
    }
}
