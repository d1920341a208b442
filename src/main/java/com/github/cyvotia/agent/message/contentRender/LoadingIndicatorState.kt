package com.github.cyvotia.agent.message.contentRender

/**
 * Represents the state of the loading indicator.
 */
interface LoadingIndicatorState {
    val isVisible: Boolean
    /**
     * Lets each state decide whether moving to the given state is allowed.
     */
    fun canTransitionTo(state: LoadingIndicatorState): Boolean
}
