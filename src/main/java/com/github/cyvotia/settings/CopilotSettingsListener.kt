package com.github.cyvotia.settings

/**
 * Listener for Copilot settings changes.
 */
interface CopilotSettingsListener {

    /**
     * Called when enableCompletionsToolWindow setting changes
     */
    fun onEnableCompletionsToolWindowChanged(enabled: Boolean)

}
