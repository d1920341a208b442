/*
 * Holds application-wide plugin state that the IDE saves to its own XML file and fills at startup
 * through loadState, or through noStateLoaded when nothing was saved.
 */
package com.github.cyvotia.settings

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.components.PersistentStateComponent
import com.intellij.openapi.components.RoamingType
import com.intellij.openapi.components.State
import com.intellij.openapi.components.Storage
import kotlin.jvm.JvmStatic

/**
 * RoamingType.DISABLED keeps this file out of settings sync, so the values stay on this machine.
 */
@State(name = "github-copilot-local", storages = [Storage(value = "github-copilot.local.xml", roamingType = RoamingType.DISABLED)])
class CopilotLocalApplicationSettings : PersistentStateComponent<CopilotLocalApplicationState> {
    private var state: CopilotLocalApplicationState? = null

    @Synchronized
    override fun getState(): CopilotLocalApplicationState? {
        return state
    }

    @Synchronized
    override fun noStateLoaded() {
        state = CopilotLocalApplicationState()
    }

    @Synchronized
    override fun loadState(state: CopilotLocalApplicationState) {
        this.state = state
    }

    companion object {
        @JvmStatic
        fun settings(): CopilotLocalApplicationState {
            // checkNotNull throws if neither loadState nor noStateLoaded has run yet, because
            // state starts as null.
            return checkNotNull(ApplicationManager.getApplication().getService(CopilotLocalApplicationSettings::class.java).getState())
        }
    }
}
