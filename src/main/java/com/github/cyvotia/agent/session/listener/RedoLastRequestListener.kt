package com.github.cyvotia.agent.session.listener

import com.github.cyvotia.agent.messageBus.Topic

/**
 * Listener for requests to redo the last request.
 */
interface RedoLastRequestListener {

    /**
     * With a default body, implementers need not override this method.
     */
    fun onRedoLastRequest() {
        // Default implementation does nothing.
    }

    companion object {
        val TOPIC = Topic(
            RedoLastRequestListener::class.java
        )
    }
}
