package com.github.cyvotia.settings

import com.intellij.lang.Language
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.components.PersistentStateComponent
import com.intellij.openapi.components.State
import com.intellij.openapi.components.Storage
import kotlin.jvm.JvmStatic

/**
 * The plugin's application settings, kept in github-copilot.xml. The state object is shared:
 * callers read and write its fields directly and push changes to the server themselves.
 */
@State(name = "github-copilot", storages = [Storage("github-copilot.xml")])
class CopilotApplicationSettings : PersistentStateComponent<CopilotApplicationState> {
    private var state: CopilotApplicationState? = null

    @Synchronized
    override fun getState(): CopilotApplicationState? {
        return state
    }

    @Synchronized
    override fun noStateLoaded() {
        state = CopilotApplicationState()
    }

    @Synchronized
    override fun loadState(state: CopilotApplicationState) {
        this.state = state
    }

    /**
     * The state, created with defaults if the store has not provided one yet.
     */
    @Synchronized
    fun currentState(): CopilotApplicationState = state ?: CopilotApplicationState().also { state = it }

    companion object {
        @JvmStatic
        fun getInstance(): CopilotApplicationSettings =
            ApplicationManager.getApplication().getService(CopilotApplicationSettings::class.java)

        @JvmStatic
        fun settings(): CopilotApplicationState = getInstance().currentState()

        /**
         * Whether inline completions are on, globally and for this language.
         */
        @JvmStatic
        fun isCopilotEnabled(language: Language): Boolean {
            val settings = settings()
            return settings.enableCompletions && settings.isEnabled(language)
        }

        @JvmStatic
        fun isNextEditSuggestionsEnabled(): Boolean = settings().enableNextEditSuggestions
    }
}
