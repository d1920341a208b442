package com.github.cyvotia.platform.utils.events

import com.intellij.openapi.application.ApplicationManager
import com.intellij.util.messages.MessageBusConnection
import com.intellij.util.messages.Topic

/**
 * Extension to register a topic on application level.
 * Provides a convenient way to register topic listeners.
 *
 * @param L Listener type
 * @param topicName Unique identifier for the topic
 * @param clazz Class of the listener type
 */
open class AppLevelTopicRegistrar<L>(topicName: String, clazz: Class<L>) {
    @Topic.AppLevel
    val topic: Topic<L> = Topic.create(topicName, clazz)

    /**
     * Register a listener for this topic on application level.
     *
     * @param listener The listener to register
     * @return MessageBusConnection that can be used to disconnect
     */
    fun register(listener: L): MessageBusConnection {
        // Every call opens a new connection, so one listener registered twice receives each event
        // twice; the caller owns the connection and must disconnect it to stop delivery.
        val connection = ApplicationManager.getApplication().messageBus.connect()
        connection.subscribe(topic, listener)
        return connection
    }
}
