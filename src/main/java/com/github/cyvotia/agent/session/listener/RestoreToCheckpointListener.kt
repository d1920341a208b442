package com.github.cyvotia.agent.session.listener

import com.github.cyvotia.agent.message.CopilotAgentMessage
import com.github.cyvotia.agent.message.CopilotAgentMessageComponent
import com.github.cyvotia.agent.messageBus.Topic

/**
 * Listener for restore-to-checkpoint actions.
 */
interface RestoreToCheckpointListener {

    /**
     * Called when a restore to the checkpoint of the supplied message is requested.
     *
     * @param message the agent message to restore to
     */
    fun onRestoreToCheckpoint(
        messageComponent: CopilotAgentMessageComponent,
        message: CopilotAgentMessage,
    )

    companion object {
        // This is a plugin message bus topic keyed by the listener class. Subscribers get both the
        // message component and its message.
        val TOPIC = Topic(
            RestoreToCheckpointListener::class.java
        )
    }
}
