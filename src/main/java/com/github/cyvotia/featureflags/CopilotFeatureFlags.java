/*
 * Immutable holder of feature-flag maps and booleans. Each check on the token map treats a feature
 * as enabled unless its key maps exactly to the string "0", so a null map or a missing key both
 * read as enabled.
 */
package com.github.cyvotia.featureflags;

import java.util.Map;

import lombok.Value;

/**
 * A data model for representing Copilot feature flags.
 */

@Value
public class CopilotFeatureFlags {
    Map<String, Object> envelope;
    Map<String, Object> activeExperiments;
    /**
     * Values are compared as strings, so a key mapped to "false" still counts as enabled.
     */
    Map<String, String> token;
    
    boolean byokEnabled;
    
    boolean agentAsDefault;
    boolean dataMigrationCompleted;
    
    private boolean isEditorPreviewDisabled() {
        return token != null && "0".equals(token.get("editor_preview_features"));
    }
    
    public boolean isEditorPreviewEnabled() {
        return !isEditorPreviewDisabled();
    }
    
    public boolean isAgentModeDisabled() {
        return token != null && "0".equals(token.get("agent_mode"));
    }
    
    public boolean isAgentModeEnabled() {
        return !isAgentModeDisabled();
    }
    
    public boolean isMcpDisabled() {
        return token != null && "0".equals(token.get("mcp"));
    }
    
    public boolean isMcpEnabled() {
        return !isMcpDisabled();
    }
    
    public boolean isBYOKEnabled() {
        return byokEnabled;
    }
    
    public boolean isCodeReviewDisabled() {
        return token != null && "0".equals(token.get("ccr"));
    }
    
    public boolean isCodeReviewEnabled() {
        return !isCodeReviewDisabled();
    }
    
}
