/*
 * Listener for retry requests, with a shared TOPIC built from this interface's class.
 */
package com.github.cyvotia.agent.session

import com.github.cyvotia.agent.messageBus.Topic

interface SessionEventListener {
    fun onRetryLastRequest()

    companion object {
        val TOPIC =
            Topic(SessionEventListener::class.java)
    }
}
