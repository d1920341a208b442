/*
 * Declares a listener with one no-argument callback and a topic built from its class.
 */
package com.github.cyvotia.agent.session.listener

import com.github.cyvotia.agent.messageBus.Topic

interface ContinuationListener {

    fun onContinue()

    companion object {
        val TOPIC = Topic(
            ContinuationListener::class.java
        )
    }
}
