/*
 * Project service holding one nullable chat input string, initially null.
 */
package com.github.cyvotia.agent.input

import com.intellij.openapi.components.Service

@Service(Service.Level.PROJECT)
class CopilotChatInputManager {
    var input: String? = null
}
