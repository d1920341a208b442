/*
 * Names the UI surfaces used to scope prompt template lookups.
 */
package com.github.cyvotia.template

enum class PromptTemplateScope(val templateName: String) {
    ChatPanel("chat-panel"),
    EditsPanel("edits-panel"),
    Editor("editor"),
    Inline("inline"),
}
