package com.github.cyvotia.platform.utils.events

import com.intellij.openapi.application.ApplicationManager
import com.intellij.util.messages.MessageBusConnection
import com.intellij.util.messages.Topic

/**
 * Extension to register a topic on project level.
 * Provides a convenient way to register topic listeners.
 *
 * @param L Listener type
 * @param topicName Unique identifier for the topic
 * @param clazz Class of the listener type
 */
open class ProjectLevelTopicRegistrar<L>(topicName: String, clazz: Class<L>) {
    @Topic.ProjectLevel
    val topic: Topic<L> = Topic.create(topicName, clazz)

    /**
     * Register a listener for this topic.
     *
     * @param listener The listener to register
     * @return MessageBusConnection that can be used to disconnect
     */
    fun register(listener: L): MessageBusConnection {
        // Each call opens a fresh connection on the application message bus; the listener stays
        // subscribed until the caller disconnects or disposes the returned connection.
        val connection = ApplicationManager.getApplication().messageBus.connect()
        connection.subscribe(topic, listener)
        return connection
    }
}
