/*
 * Reacts to a change in instructions configuration by calling apply() on a new
 * GeneralConfigurable, swallowing any ConfigurationException so the notification never raises an
 * error.
 */
package com.github.cyvotia.copilotInstructions.agent

import com.github.cyvotia.lang.agent.CopilotInstructionsConfigurationListener
import com.github.cyvotia.settings.general.GeneralConfigurable
import com.intellij.openapi.options.ConfigurationException

class CopilotInstructionsConfigurationApplier : CopilotInstructionsConfigurationListener {
    override fun onInstructionsConfigurationChanged() {
        try {
            GeneralConfigurable().apply()
        } catch (e: ConfigurationException) {
            // Ignore errors applying instructions configuration
        }
    }
}
