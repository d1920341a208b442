/*
 * Keeps at most one inline chat per file, keyed by the file's URL, and opens, finds and closes it
 * for an editor. Opening checks the file's status, then switches to the EDT and toggles: any chat
 * already open for the file is closed, and a new one is placed only if the caret has moved away
 * from the old inlay. Closing drops the map entry at once, then removes the UI on the EDT and
 * destroys the chat session on a pooled thread. The companion forwards every call to the
 * application service, and a global disable closes all open chats.
 */
package com.github.cyvotia.chat.inline

import com.github.cyvotia.chat.inline.status.InlineChatStatusService
import com.github.cyvotia.platform.utils.uri
import com.github.cyvotia.platform.utils.observability.GitHubLogger
import com.github.cyvotia.platform.utils.observability.Logger
import com.github.cyvotia.platform.utils.runOnEdt
import com.github.cyvotia.ui.component.findAncestor
import com.intellij.openapi.Disposable
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.util.Key
import com.intellij.openapi.wm.IdeFocusManager
import java.util.concurrent.ConcurrentHashMap

class InlineChatService : Disposable {

    private val log: Logger = GitHubLogger(InlineChatService::class.java)
    /**
     * A concurrent map, so closeInlineChat can remove entries while a loop iterates over the
     * values.
     */
    private val inlineChats: MutableMap<String, InlineChatComponent> = ConcurrentHashMap()
    private val inlineStatusService = InlineChatStatusService()

    init {
        inlineStatusService.onGloballyDisabled {
            closeAllInlineChats()
        }
        // The router receives this service and the getInlineChat lookup.
        IdeEditorActionRouter(this, ::getInlineChat).init()
    }

    override fun dispose() {
        // Each closeInlineChat call removes its entry during this loop, which ConcurrentHashMap
        // tolerates; clear then drops anything added in the meantime.
        inlineChats.values.forEach { closeInlineChat(it) }
        inlineChats.clear()
    }

    fun closeInlineChat(editor: Editor) {
        val editorVirtualFileUrl = editor.virtualFile?.url
        if (editorVirtualFileUrl == null) {
            log.debug("Cannot close inline chat: virtual file URL is null")
            return
        }
        
        val inlineChat = inlineChats[editorVirtualFileUrl]
        if (inlineChat == null) {
            log.debug("No inline chat found for editor at URL: $editorVirtualFileUrl")
            return
        }
        
        // Remove from the map first
        inlineChats.remove(editorVirtualFileUrl)
        log.debug("Removed inline chat from map for URL: $editorVirtualFileUrl")
        
        // Remove UI components in EDT
        ApplicationManager.getApplication().invokeLater {
            // Swing changes must run on the EDT; revalidate and repaint make the removal visible.
            inlineChat.inlay?.dispose()
            inlineChat.inlay = null
            editor.contentComponent.remove(inlineChat)
            editor.contentComponent.revalidate()
            editor.contentComponent.repaint()
            log.debug("UI components disposed and removed for inline chat")
        }
        
        // Destroy the chat session in background
        ApplicationManager.getApplication().executeOnPooledThread {
            try {
                inlineChat.chatInputPanel.chatSessionController.destroyChatSession()
                log.debug("Chat session successfully destroyed")
            } catch (e: Exception) {
                log.error("Failed to destroy chat session", e)
            }
        }
        
        log.debug("Inline chat closing process initiated")
    }

    fun closeInlineChat(inlineChatComponent: InlineChatComponent) {
        closeInlineChat(inlineChatComponent.editor)
    }

    private fun closeAllInlineChats() {
        inlineChats.values.forEach { closeInlineChat(it) }
    }

    fun getInlineChat(editor: Editor): InlineChatComponent? {
        // The lookup by file URL wins; the editor's user data is used only when there is no URL or
        // no entry.
        editor.virtualFile?.url?.let { inlineChats[editor.virtualFile.url]?.let { chat -> return chat } }
        return getInlineChatFromUserData(editor)
    }

    private fun getInlineChatFromUserData(editor: Editor): InlineChatComponent? {
        // The ancestor search runs once per editor: after that the flag stays true, and the stored
        // result, even null, is returned without searching again.
        if (!INLINE_CHAT_COMPONENT_SET_KEY.get(editor, false)) {
            editor.putUserData(INLINE_CHAT_COMPONENT_KEY, editor.component.findAncestor(InlineChatComponent::class))
            editor.putUserData(INLINE_CHAT_COMPONENT_SET_KEY, true)
        }
        return editor.getUserData(INLINE_CHAT_COMPONENT_KEY)
    }

    fun openInlineChat(editor: Editor) {
        val fileUri = editor.virtualFile?.uri ?: return
        inlineStatusService.ifEnabledForFile(fileUri) {
            runOnEdt {
                // Skips editors that already sit inside an InlineChatComponent, since the ancestor
                // lookup finds one for them.
                if (getInlineChatFromUserData(editor) == null) {
                    toggleInlineChat(editor)
                }
            }
        }
    }

    private fun toggleInlineChat(editor: Editor) {
        // Example: an inlay at offset 120 with the caret at 120 only closes the chat; with the
        // caret at 300, the old chat closes and a new one opens at 300.
        var openInlineAtCurrentCaret = true
        if (inlineChats.containsKey(editor.virtualFile.url)) {
            inlineChats[editor.virtualFile.url]?.inlay?.let {
                openInlineAtCurrentCaret = it.offset != editor.caretModel.primaryCaret.offset
            }
            closeInlineChat(editor)
        }
        if (openInlineAtCurrentCaret) {
            val inlineChatComponent = InlineChatComponent(this, editor)
            editor.contentComponent.add(inlineChatComponent)
            inlineChatComponent.inlineContainer = editor.contentComponent
            var position = if (editor.selectionModel.hasSelection()) {
                editor.selectionModel.selectionStart
            } else {
                editor.caretModel.primaryCaret.offset
            }
            inlineChatComponent.createInlay(position)
            // Focus moves to the new input field; an editor without a project throws at the !!
            // here.
            IdeFocusManager.getInstance(editor.project!!)
                .requestFocus(inlineChatComponent.chatInputPanel.inputComponent, true)
            inlineChats[editor.virtualFile.url] = inlineChatComponent
        }
    }

    companion object {
        private val INLINE_CHAT_COMPONENT_SET_KEY = Key.create<Boolean>("copilot.chat.inline.chat.component.set")
        private val INLINE_CHAT_COMPONENT_KEY = Key.create<InlineChatComponent>("copilot.chat.inline.chat.component")

        /**
         * Resolved on every access; a missing registration throws rather than returning null.
         */
        private val inlineChatService
            get() = ApplicationManager.getApplication().getService(InlineChatService::class.java)
                ?: throw RuntimeException("Cannot find service ${InlineChatService::class.java.name} (classloader: ${InlineChatService::class.java.classLoader}")

        fun getInlineChat(editor: Editor): InlineChatComponent? {
            return inlineChatService.getInlineChat(editor)
        }

        fun openInlineChat(editor: Editor) {
            inlineChatService.openInlineChat(editor)
        }

        fun closeInlineChat(editor: Editor) {
            inlineChatService.closeInlineChat(editor)
        }

        fun closeInlineChat(inlineChatComponent: InlineChatComponent) {
            inlineChatService.closeInlineChat(inlineChatComponent)
        }
    }
}
