/*
 * Decides whether the coding agent feature is on, which requires both the editor preview flag and
 * the coding agent flag to be true.
 */
package com.github.cyvotia.github.codingAgent

import com.github.cyvotia.featureflags.CopilotFeatureFlags
import com.github.cyvotia.github.feature.FeatureFlagManager

object Utils {
    /**
     * Reads editor preview from the given flags, not from FeatureFlagManager.
     */
    fun isCodingAgentFeatureEnabled(featureFlags: CopilotFeatureFlags): Boolean {
        return featureFlags.isEditorPreviewEnabled && FeatureFlagManager.isCodingAgentEnabled
    }

    fun isCodingAgentFeatureEnabled(): Boolean {
        return FeatureFlagManager.isEditorPreviewEnabled && FeatureFlagManager.isCodingAgentEnabled;
    }
}
