package com.github.cyvotia.agent.message.contentRender

import com.github.cyvotia.CopilotBundle
import com.github.cyvotia.agent.CopilotAgentDataKeys
import com.github.cyvotia.agent.message.MessageContent
import com.github.cyvotia.agent.messageBus.CopilotMessageBus
import com.github.cyvotia.agent.session.SessionEventListener
import com.github.cyvotia.chat.message.ModelPolicyNotificationComponent
import com.github.cyvotia.chat.message.NotificationComponent
import com.github.cyvotia.chat.message.NotificationType
import com.github.cyvotia.util.MessageUtils
import com.intellij.ide.DataManager
import com.intellij.openapi.diagnostic.Logger
import java.awt.Component

/**
 * Error renderer for error messages
 */
class ErrorRenderer : MessageContentRenderer<MessageContent.Error> {
    private val logger = Logger.getInstance(ErrorRenderer::class.java)

    override val contentType: Class<MessageContent.Error>
        get() = MessageContent.Error::class.java

    override fun render(content: MessageContent.Error): Component {
        // If building the policy component throws, the failure is logged and null is passed, so
        // the error pane still renders without it.
        val modelPolicyNotificationComponent = try {
            // Late-init retry gate: lets us construct the retry lambda before we have
            // access to the rendered component's data context.
            val retryOnModelPolicyGain = LateInitRetryOnModelPolicyGain()
            ModelPolicyNotificationComponent(
                retryOnModelPolicyGain, content.modelName, content.modelProviderName
            ).also {
                // Bind the retry lambda to the rendered component so the underlying
                // data-context lookup only happens after the component is attached.
                retryOnModelPolicyGain.component = it
            }
        } catch (e: Exception) {
            logger.warn("Failed to create model policy notification component", e)
            null
        }

        return MessageUtils.getErrorPane(
            message = content.message,
            modelPolicyNotificationComponent = modelPolicyNotificationComponent,
            code = content.code,
            reason = content.reason
        ) {
            // Default notification component factory
            val message = when {
                (content.code ?: 0) >= 0 -> content.message
                else -> CopilotBundle.get("copilot.agent.session.conversation.request.error")
            }
            // A negative code shows the generic localized text instead of the raw message. A null
            // code counts as 0, so in that case the raw message is used and must be non-null.
            NotificationComponent(message!!, NotificationType.ERROR)
        }
    }

    /**
     * Late-init retry handler that resolves the [CopilotMessageBus] via the
     * component's data context. The lambda is constructed before the component
     * is available, so the bus lookup is lazy and only happens at invoke time.
     */
    private inner class LateInitRetryOnModelPolicyGain(
        component: Component? = null
    ) : () -> Unit {

        /**
         * Cached bus from the bound component's data context. It is cleared whenever the component
         * changes.
         */
        private var messageBus: CopilotMessageBus? = null

        var component: Component? = component
            set(value) {
                // Re-assigning the same component keeps the cached bus.
                if (value === field) return
                field = value
                // A new component may belong to a different data context
                messageBus = null
            }

        /**
         * Does nothing until a component is bound, so a retry fired too early is dropped and only
         * traced.
         */
        override fun invoke() {
            val refComponent = component
            if (refComponent == null) {
                logger.trace("RetryOnModelPolicyGain is not binding to a component yet")
                return
            }
            // Double-checked lookup, so concurrent invocations resolve the data context once.
            if (messageBus == null) {
                synchronized(this) {
                    if (messageBus == null) {
                        val dataContext = DataManager.getInstance().getDataContext(refComponent)
                        messageBus = CopilotAgentDataKeys.MESSAGE_BUS.getData(dataContext)
                    }
                    // A failed lookup leaves the cache null, so the next invocation tries again.
                    if (messageBus == null) {
                        logger.warn("Failed to get message bus from data context")
                        return
                    }
                }
            }
            messageBus?.apply {
                // Retry is broadcast as onRetryLastRequest on the session topic of the resolved
                // bus.
                syncPublisher(SessionEventListener.TOPIC)?.onRetryLastRequest()
            }
        }
    }
}
