/*
 * Holds whether input counted as agent input, plus the optional agent text.
 */
package com.github.cyvotia.chat.input.agent

data class RemoteAgentProcessedInput(val isAgentInput: Boolean, val agentInput: String?)
