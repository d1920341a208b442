/*
 * Persists per-project state in the workspace file. The IDE fills the state through loadState, or
 * through noStateLoaded when nothing was saved. settings() returns that same object after adding
 * the default instruction and prompt locations to any empty list, so callers see at least one
 * entry in each.
 */
package com.github.cyvotia.settings

import com.intellij.openapi.components.PersistentStateComponent
import com.intellij.openapi.components.State
import com.intellij.openapi.components.Storage
import com.intellij.openapi.project.Project
import kotlin.jvm.JvmStatic

/**
 * This is a wrapper to store the settings between restarts.
 */
@State(name = "github-copilot-workspace", storages = [Storage("\$WORKSPACE_FILE\$")])
class CopilotWorkspaceSettings : PersistentStateComponent<CopilotWorkspaceState> {

    private var state: CopilotWorkspaceState? = null

    companion object {
        @JvmStatic
        fun settings(project: Project): CopilotWorkspaceState {
            // checkNotNull throws when this is called before the IDE has loaded or created the
            // state.
            return checkNotNull(project.getService(CopilotWorkspaceSettings::class.java).getState()).also {
                // Defaults are added to the held state object itself, so getState hands them out
                // for saving. A list that a caller has emptied gets refilled on the next call.
                if (it.instructionFileLocations.isEmpty()){
                    it.instructionFileLocations.add(CopilotWorkspaceState.DEFAULT_INSTRUCTION_LOCATION)
                }

                if (it.promptFileLocations.isEmpty()){
                    it.promptFileLocations.add(CopilotWorkspaceState.DEFAULT_PROMPT_LOCATION)
                }
            }
        }

        @JvmStatic
        fun getInstance(project: Project): CopilotWorkspaceSettings {
            return project.getService(CopilotWorkspaceSettings::class.java)
        }
    }

    /**
     * Synchronized like loadState and noStateLoaded, so a read never sees the state while it is
     * being swapped.
     */
    @Synchronized
    override fun getState(): CopilotWorkspaceState? {
        return this.state
    }

    @Synchronized
    override fun noStateLoaded() {
        this.state = CopilotWorkspaceState()
    }

    @Synchronized
    override fun loadState(state: CopilotWorkspaceState) {
        this.state = state
    }
}
