/*
 * Stacks a send button and a stop button in one card layout, so only one of them shows at a time.
 * Each button fires the callback passed in for it. Callers switch between the two cards, and the
 * send button stays disabled until it is enabled directly or through the predicate.
 */
package com.github.cyvotia.chat.input

import com.github.cyvotia.ui.component.actionButton

import java.awt.CardLayout

import javax.swing.JPanel

@Suppress("SpellCheckingInspection")
class SendStopActionButtonPanel(onSend: () -> Unit, onStop: () -> Unit) :
    JPanel(CardLayout()) {

    private val sendAction = SendMessageAction(onSend)
    /**
     * Send starts disabled, so nothing can be sent until a caller enables it.
     */
    private val sendActionComponent = actionButton(sendAction).apply { isEnabled = false }

    private val stopAction = StopAction(onStop)
    private val stopActionComponent = actionButton(stopAction)

    init {
        isOpaque = false

        add(sendActionComponent, SEND)
        add(stopActionComponent, STOP)
    }

    fun showStopButton() {
        (layout as CardLayout).show(this, STOP)
        isEnabled = true
        stopActionComponent.isEnabled = true
    }

    fun showSendButton(predicate: () -> Boolean) {
        (layout as CardLayout).show(this, SEND)
        // The predicate runs twice, once for the panel and once for the button, so both results
        // need to agree.
        isEnabled = predicate()
        sendActionComponent.isEnabled = predicate()
    }

    fun enableSendButton() {
        sendActionComponent.isEnabled = true
    }

    fun disableSendButton() {
        sendActionComponent.isEnabled = false
    }

    companion object {
        private const val STOP = "Stop"
        private const val SEND = "Send"
    }
}
