package com.github.cyvotia.agent.session

import com.github.cyvotia.agent.message.contentRender.LoadingIndicatorState

/**
 * Represents the state of the loading indicator for Copilot agent responses.
 *
 * This enum defines the spinner visibility behavior based on the presence of
 * concurrent agent tool calls.
 *
 * State transitions:
 * - Initial → NoRunningAgentToolCalls / HasRunningAgentToolCalls / Completed
 * - NoRunningAgentToolCalls → HasRunningAgentToolCalls / Completed
 * - HasRunningAgentToolCalls → NoRunningAgentToolCalls / Completed
 * - Completed → (terminal state)
 */
enum class CopilotAgentLoadingState(override val isVisible: Boolean) : LoadingIndicatorState {
    /**
     * No agent tool calls are running; show the loading spinner.
     * This is the default state when processing begins.
     */
    Initial(true),

    /**
     * One or more agent tool calls are in progress; hide the spinner.
     */
    HasRunningAgentToolCalls(false),

    /**
     * All agent tool calls completed; restore the spinner.
     */
    NoRunningAgentToolCalls(true),

    /**
     * Response completed or cancelled; hide the spinner.
     */
    Completed(false);

    /**
     * States of any other LoadingIndicatorState type are always refused. No state lists itself, so
     * a transition to the same state is refused too.
     */
    override fun canTransitionTo(state: LoadingIndicatorState): Boolean {
        return if (state !is CopilotAgentLoadingState) { false } else {
            transitionRules[this]?.contains(state) ?: false
        }
    }

    companion object {
        /**
         * Every constant needs an entry here; a missing one makes the lookup return null, and
         * every transition from that state is refused. Completed has no targets, so it is
         * terminal.
         */
        private val transitionRules: Map<CopilotAgentLoadingState, Set<CopilotAgentLoadingState>> = mapOf(
            Initial to setOf(HasRunningAgentToolCalls, NoRunningAgentToolCalls, Completed),
            HasRunningAgentToolCalls to setOf(NoRunningAgentToolCalls, Completed),
            NoRunningAgentToolCalls to setOf(HasRunningAgentToolCalls, Completed),
            Completed to emptySet(),
        )
    }
}
