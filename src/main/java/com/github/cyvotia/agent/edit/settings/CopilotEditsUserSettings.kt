/*
 * Holds application-wide flags that suppress the accept-all and discard-all warnings, which the
 * IDE persists to copilotEditsUserSettings.xml. The service is its own state object, so getState
 * returns it and loadState copies the loaded bean's fields into it.
 */
package com.github.cyvotia.agent.edit.settings

import com.intellij.openapi.components.PersistentStateComponent
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.State
import com.intellij.openapi.components.Storage
import com.intellij.openapi.components.service
import com.intellij.util.xmlb.XmlSerializerUtil

@State(
    name = "CopilotEditsUserSettings",
    storages = [Storage("copilotEditsUserSettings.xml")]
)
@Service
class CopilotEditsUserSettings : PersistentStateComponent<CopilotEditsUserSettings> {
    var suppressAcceptAllWarning: Boolean = false
    var suppressDiscardAllWarning: Boolean = false

    override fun getState(): CopilotEditsUserSettings {
        return this
    }

    override fun loadState(state: CopilotEditsUserSettings) {
        XmlSerializerUtil.copyBean(state, this)
    }

    companion object {
        /**
         * Resolves the application service. Both flags read false until a stored state is loaded.
         */
        fun getInstance(): CopilotEditsUserSettings {
            return service()
        }
    }
}
