/*
 * Exposes on/off switches drawn from three sources: a mutable CopilotFeatureFlags snapshot, the
 * plugin version string and environment variables. Flag-backed properties read featureFlags on
 * every access, so assigning a new snapshot takes effect at once, and while it is null they all
 * report false.
 */
package com.github.cyvotia.github.feature

import com.github.cyvotia.CopilotPlugin
import com.github.cyvotia.featureflags.CopilotFeatureFlags

object FeatureFlagManager {

    var featureFlags: CopilotFeatureFlags? = null

    val isMcpEnabled: Boolean
        get() = featureFlags?.isMcpEnabled ?: false

    val isEditorPreviewEnabled: Boolean
        get() = featureFlags?.isEditorPreviewEnabled ?: false

    /**
     * True only when agent mode is enabled as well as agent-as-default, so turning on
     * agent-as-default alone has no effect.
     */
    val isAgentAsDefault: Boolean
        get() {
            val isAgentAsDefault = featureFlags?.isAgentAsDefault ?: false
            val isAgentModeEnabled = featureFlags?.isAgentModeEnabled ?: false
            return isAgentModeEnabled && isAgentAsDefault
        }

    val isLocalDevelopmentBuild: Boolean
        get() = when (CopilotPlugin.getVersion()) {
            "42.0.0.0" -> true
            else -> false
        }

    val isNightlyBuild: Boolean
        get() = CopilotPlugin.getVersion().contains("nightly", ignoreCase = true)

    val isMcpRegistryEnabled: Boolean
        get() {
            // toBoolean is true only for "true" in any letter case, so an unset variable or a
            // value like "1" counts as false.
            val envEnabled = System.getenv("ENABLE_MCP_REGISTRY")?.toBoolean() ?: false
            return isEditorPreviewEnabled || envEnabled
        }

    val isMcpRegistryAllowlistEnabled: Boolean
        get() = isEditorPreviewEnabled

    val isCodingAgentEnabled: Boolean
        get() = System.getenv("ENABLE_CODING_AGENT")?.toBoolean() ?: true

    val isBYOKEnabled: Boolean
        get() = featureFlags?.isBYOKEnabled ?: false

    val isCodeReviewEnabled: Boolean
        get() = featureFlags?.isCodeReviewEnabled ?: false

    val isDataMigrationCompleted: Boolean
        get() = featureFlags?.isDataMigrationCompleted ?: false

    val isCustomAgentEnabled: Boolean
        get() = isEditorPreviewEnabled

}
