package com.github.cyvotia.chat.conversation.utils

import com.github.cyvotia.chat.conversation.agent.tool.ToolConfirmationRequest

/**
 * Identifies a remembered "allow" for a sensitive-file tool: the same tool hitting the same safety
 * rule in the same conversation is allowed without asking again. Data class, so equality covers
 * all three fields.
 */
data class SensitiveToolAutoAllowKey(
    val conversationId: String,
    val toolName: String,
    val ruleDescription: String,
)

/**
 * The tools whose confirmations come from the file safety rules.
 */
private val SENSITIVE_FILE_TOOLS = setOf(
    "copilot.insert_edit_into_file",
    "copilot.create_file",
    "copilot.read_file",
)

private val QUOTED_TEXT = Regex("""['"`\u2018\u201C]([^'"`\u2019\u201D]+)['"`\u2019\u201D]""")

/**
 * The description of the file safety rule that made this request need confirmation, or "" when
 * the request names none. Read from the input's ruleDescription/description field, else from the
 * first quoted text of the message.
 */
fun sensitiveRuleDescription(request: ToolConfirmationRequest): String {
    val input = request.input
    for (key in listOf("ruleDescription", "description")) {
        val value = input?.get(key)
        if (value != null && value.isJsonPrimitive) {
            return value.asString.trim()
        }
    }
    return QUOTED_TEXT.find(request.message)?.groupValues?.get(1)?.trim().orEmpty()
}

/**
 * The auto-allow key of a sensitive-file confirmation; null for every other tool, so those are
 * never auto-allowed through this path.
 */
fun ToolConfirmationRequest.toSensitiveAutoAllowKey(): SensitiveToolAutoAllowKey? {
    if (name !in SENSITIVE_FILE_TOOLS) return null
    return SensitiveToolAutoAllowKey(conversationId, name, sensitiveRuleDescription(this))
}
