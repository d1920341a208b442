package com.github.cyvotia.actions;

/**
 * Marker interface for Copilot actions.
 */
public interface CopilotAction {

}
