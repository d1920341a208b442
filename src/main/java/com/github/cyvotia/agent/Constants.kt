package com.github.cyvotia.agent

/**
 * These are compile-time constants that get inlined at use sites, so changing a value requires
 * recompiling callers.
 */
object Constants {
    const val GITHUB_COPILOT_CODING_AGENT = "github-copilot-coding-agent"
    const val CODING_AGENT_DOCUMENTATION_URL = "https://docs.github.com/en/copilot/concepts/agents/coding-agent/about-coding-agent"

    /**
     * Error code from Copilot API when the maximum tool call iterations have been reached.
     */
    const val ERROR_CODE_MAX_TOOL_CALLS_REACHED = 10000
}
