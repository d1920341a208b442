/*
 * Lists the three kinds of message: query, response and welcome.
 */
package com.github.cyvotia.agent.message

enum class CopilotAgentMessageType {
    QUERY, RESPONSE, WELCOME
}
