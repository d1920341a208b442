package com.github.cyvotia.agent.session

/**
 * Source of a copilot agent session.
 *
 * @property rpcValue The value used in RPC.
 */
enum class CopilotAgentSessionSource(val rpcValue: String) {

    /**
     * Session started from the panel.
     */
    PANEL("panel"),

    /**
     * Session started inline.
     */
    INLINE("inline"),

}
