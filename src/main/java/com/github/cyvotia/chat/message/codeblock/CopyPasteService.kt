/*
 * Keeps only the latest copy context and returns it only when the pasted text equals it exactly.
 */
package com.github.cyvotia.chat.message.codeblock

object CopyPasteService {
    private var currentTextBlockContext: TextBlockContext? = null

    fun queueCopyContext(context: TextBlockContext) {
        // Each call overwrites the previous context.
        currentTextBlockContext = context
    }

    fun getCopyContext(content: String): TextBlockContext? {
        return currentTextBlockContext?.takeIf {
            it.content == content
        }
    }
}
