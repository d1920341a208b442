package com.github.cyvotia.util

import com.github.cyvotia.chat.message.MessageContentPanel
import com.github.cyvotia.chat.message.NotificationComponent
import com.github.cyvotia.chat.message.NotificationType
import com.github.cyvotia.chat.message.UpgradeNotificationComponent

import java.util.function.Supplier

import javax.swing.JComponent
import javax.swing.JPanel

class MessageUtils {
    companion object {
        /**
         * Generic method which sets the error based on the `code` and `reason`.
         *
         * An upgrade notification is shown when:
         * * The `code` in the response error is `402`.
         *
         * The model policy notification is shown when:
         * * The `code` in the response error is `400` AND
         * * The `reason` in the response error is `model_not_supported` AND
         * * A model policy notification component is given.
         * */
        fun setError(messageContentPanel: MessageContentPanel, message: String, modelPolicyNotificationComponent: JPanel? = null, code: Int? = 0, reason: String? = null) {
            messageContentPanel.add(getErrorPane(message, modelPolicyNotificationComponent, code, reason))
        }

        fun getErrorPane(message: String, modelPolicyNotificationComponent: JPanel? = null, code: Int? = 0, reason: String? = null): JComponent {
            // Without a custom default, a plain error NotificationComponent is shown.
            return getErrorPane(message, modelPolicyNotificationComponent, code, reason, Supplier { NotificationComponent(message, NotificationType.ERROR) })
        }

        /**
         * A 402 wins whatever the reason is. A model_not_supported error with no policy component
         * falls back to the default, and so do a null code and the default 0.
         */
        fun getErrorPane(message: String, modelPolicyNotificationComponent: JPanel? = null, code: Int? = 0, reason: String? = null, default: Supplier<JComponent>): JComponent {
            return when {
                code == 402 -> UpgradeNotificationComponent(message)
                code == 400 && reason == "model_not_supported" && modelPolicyNotificationComponent != null -> modelPolicyNotificationComponent
                else -> default.get()!!
            }
        }
    }
}
