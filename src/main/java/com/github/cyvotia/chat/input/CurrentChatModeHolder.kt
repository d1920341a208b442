package com.github.cyvotia.chat.input

import com.github.cyvotia.github.feature.FeatureFlagManager
import com.intellij.openapi.Disposable
import com.intellij.openapi.components.Service
import com.intellij.openapi.project.Project
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Holds the project's current chat mode. It follows the [ChatModeChangeListener] events published
 * on the project bus: the new mode is taken at once, and taken back if a listener later discards
 * the event. Registered listeners hear about every change.
 */
@Service(Service.Level.PROJECT)
class CurrentChatModeHolder(project: Project) : Disposable.Default {
    private val listeners = CopyOnWriteArrayList<CurrentChatModeChangeListener>()

    /**
     * Starts in Agent mode when agent mode is enabled and the default, otherwise in Ask mode.
     */
    @Volatile
    var mode: ChatMode = if (FeatureFlagManager.isAgentAsDefault) ChatMode.Agent else ChatMode.Ask
        private set

    init {
        project.messageBus.connect(this).subscribe(ChatModeChangeListener.TOPIC, ChatModeChangeListener { event ->
            if (event.discarded) return@ChatModeChangeListener
            setMode(event.newMode)
            event.onDiscarded { oldMode -> setMode(oldMode) }
        })
    }

    fun registerModeChangedListener(listener: CurrentChatModeChangeListener) {
        listeners.addIfAbsent(listener)
    }

    fun unregisterModeChangedListener(listener: CurrentChatModeChangeListener) {
        listeners.remove(listener)
    }

    private fun setMode(newMode: ChatMode) {
        if (mode == newMode) return
        mode = newMode
        listeners.forEach { it.onCurrentChatModeChanged(newMode) }
    }
}
