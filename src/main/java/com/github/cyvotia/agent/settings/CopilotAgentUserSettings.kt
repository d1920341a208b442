/*
 * Persists three boolean flags, each false by default, in copilotAgentUserSettings.xml through the
 * IntelliJ platform's state mechanism. The platform saves whatever getState returns, which is this
 * instance, and passes stored values back through loadState; getInstance returns the registered
 * service.
 */
package com.github.cyvotia.agent.settings

import com.intellij.openapi.components.PersistentStateComponent
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.State
import com.intellij.openapi.components.Storage
import com.intellij.openapi.components.service
import com.intellij.util.xmlb.XmlSerializerUtil

@State(name = "CopilotAgentUserSettings", storages = [Storage("copilotAgentUserSettings.xml")])
@Service
class CopilotAgentUserSettings : PersistentStateComponent<CopilotAgentUserSettings> {
    @Suppress("UNUSED")
    var suppressAcceptAllWarning = false

    @Suppress("UNUSED")
    var suppressDiscardAllWarning = false

    @Suppress("UNUSED")
    var suppressDelegateToCodingAgentWarning = false

    override fun getState(): CopilotAgentUserSettings = this

    override fun loadState(state: CopilotAgentUserSettings) {
        // copyBean copies the loaded object's properties onto this instance, so the registered
        // service object stays the same while taking on the saved values.
        XmlSerializerUtil.copyBean(state, this)
    }

    companion object {
        fun getInstance(): CopilotAgentUserSettings = service<CopilotAgentUserSettings>()
    }
}
