package com.github.cyvotia.template

/**
 * Common interface for prompt template popup handlers.
 */
interface PromptTemplatePopupHandler {
    /**
     * Update the popup state based on the current input text.
     */
    fun updateState(text: String)

    /**
     * Close the popup.
     */
    fun close()

    /**
     * Check if the popup is currently enabled/active.
     */
    fun isPopupEnabled(): Boolean

    /**
     * Dispose of any resources used by the popup handler.
     */
    fun dispose()
}
