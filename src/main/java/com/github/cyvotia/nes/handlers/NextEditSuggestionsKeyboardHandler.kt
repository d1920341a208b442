package com.github.cyvotia.nes.handlers

import com.github.cyvotia.nes.controller.NextEditSuggestionsManager
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.components.Service
import com.intellij.openapi.editor.Editor

/**
 * Handles keyboard interactions for Next Edit Suggestions.
 * 
 * Manages special key handling like:
 * - Tab to accept suggestions
 * - Escape to dismiss suggestions  
 * - Typing to dismiss while allowing normal editor behavior
 */
@Service(Service.Level.APP)
class NextEditSuggestionsKeyboardHandler {
    
    /**
     * Checks if a Next Edit Suggestions popup is currently visible.
     */
    fun isNesPopupVisible(editor: Editor): Boolean {
        return NextEditSuggestionsManager.getInstance().isPopupVisible(editor)
    }
    
    /**
     * Handles Tab key - accept the suggested edit if popup is visible.
     */
    fun handleTabKey(editor: Editor): Boolean {
        val manager = NextEditSuggestionsManager.getInstance()
        val popup = manager.getController(editor)
        
        // A null controller counts as not visible. Returns true only when a suggestion was
        // applied; otherwise it returns false and leaves the editor untouched.
        return if (popup?.isVisible() == true) {
            popup.applySuggestion()
            true
        } else {
            false
        }
    }
    
    /**
     * Handles Escape key - dismiss the current suggestion.
     */
    fun handleEscapeKey(editor: Editor): Boolean {
        return dismissPopup(editor)
    }
    
    /**
     * Handles user typing - dismiss suggestion but allow normal typing.
     */
    fun handleUserTyping(editor: Editor): Boolean {
        // Shares the Escape path, so typing only hides the popup and never applies the suggestion.
        return dismissPopup(editor)
    }
    
    /**
     * Dismisses the current popup if visible.
     * @return true if a popup was dismissed, false if no popup was visible
     */
    private fun dismissPopup(editor: Editor): Boolean {
        val manager = NextEditSuggestionsManager.getInstance()
        val popup = manager.getController(editor)
        
        // Returns false when this editor has no controller or its popup is already hidden, so a
        // second call returns false.
        return if (popup?.isVisible() == true) {
            popup.hidePopup()
            true
        } else {
            false
        }
    }
    
    companion object {
        fun getInstance(): NextEditSuggestionsKeyboardHandler {
            return ApplicationManager.getApplication().getService(NextEditSuggestionsKeyboardHandler::class.java)
        }
    }
}
