package com.github.cyvotia.chat.conversation.agent.context.skill.metadata

/**
 * An executor that runs a callback either interval based or manually triggered.
 */
interface AsyncExecutor {
    /**
     * Starts the executor.
     */
    fun start()

    /**
     * Stops the executor.
     */
    fun stop()

    /**
     * Triggers the execution of the callback.
     */
    fun execute()
}
