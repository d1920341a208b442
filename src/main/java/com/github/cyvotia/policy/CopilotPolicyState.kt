package com.github.cyvotia.policy

object CopilotPolicyState {
    /**
     * Both flags stay true until the first policy arrives.
     */
    @Volatile
    var isMcpContributionPointEnabled: Boolean = true
        private set
    
    @Volatile
    var isSubagentEnabled: Boolean = true
        private set
    
    /**
     * Updates the state with new policy data.
     * This is called when policy change events are received.
     */
    internal fun updatePolicy(copilotPolicy: CopilotPolicy) {
        // Separate volatile writes, so a reader may see the new MCP flag with the old subagent
        // flag.
        isMcpContributionPointEnabled = copilotPolicy.mcpContributionPointEnabled
        isSubagentEnabled = copilotPolicy.subagentEnabled
    }
}
