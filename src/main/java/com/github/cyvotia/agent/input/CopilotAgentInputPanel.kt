/*
 * Builds the agent's input panel from the shared base and exposes its state to IDE actions through
 * a data provider. After the base builds the common components, actions asking for a data key get
 * the live value for the selected model, chat mode, context files, current-file flag, or the agent
 * slug taken from the typed text.
 */
package com.github.cyvotia.agent.input

import com.github.cyvotia.agent.CopilotAgentDataKeys
import com.github.cyvotia.agent.messageBus.CopilotMessageBus
import com.github.cyvotia.agent.session.InputHistory
import com.github.cyvotia.chat.agent.RemoteAgent
import com.github.cyvotia.chat.models.CopilotModelService
import com.github.cyvotia.chat.session.persistence.ChatSessionPersistenceService
import com.intellij.ide.DataManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile

class CopilotAgentInputPanel(
    project: Project,
    initialInput: String? = null,
    inputHistory: InputHistory<List<VirtualFile>>,
    messageBus: CopilotMessageBus,
    copilotModelService: CopilotModelService,
    persistenceService: ChatSessionPersistenceService,
) : CopilotAgentInputPanelBase(project, initialInput, inputHistory, messageBus, copilotModelService, persistenceService) {

    init {
        initializeCommonComponents()
        // Each value is read at lookup time, not cached. The model is null when there is no model
        // picker, and any unknown key gets null so other providers can answer it.
        DataManager.registerDataProvider(this) { dataId ->
            when {
                CopilotAgentDataKeys.MODEL_ID.`is`(dataId) -> modelPickPanel?.selectedModel()
                CopilotAgentDataKeys.CHAT_MODE.`is`(dataId) -> currentChatModeKind
                CopilotAgentDataKeys.CONTEXT_FILES.`is`(dataId) -> contextPanel.files
                CopilotAgentDataKeys.INCLUDE_CURRENT_FILE.`is`(dataId) -> contextPanel.isCurrentFileShown
                CopilotAgentDataKeys.AGENT_SLUG.`is`(dataId) ->
                    RemoteAgent.slugFromUserMessage(textInputArea.text)
                else -> null
            }
        }
    }
}
