/*
 * Two policy switches handed to policy-change listeners.
 */
package com.github.cyvotia.policy

data class CopilotPolicy(val mcpContributionPointEnabled: Boolean, val subagentEnabled: Boolean)
