package com.github.cyvotia.agent.messageBus

/**
 * Represents a topic in the message bus system.
 */
data class Topic<L : Any>(val listenerClass: Class<L>)
