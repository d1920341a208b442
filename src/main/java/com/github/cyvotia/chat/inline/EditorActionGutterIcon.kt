/*
 * Shows a gutter icon beside the first line of a non-empty editor selection, and clicking it opens
 * a popup that offers Inline Chat or Code Review. register() attaches an editor-factory listener
 * once, and that listener adds a selection listener to each editor it sees created. Selection
 * changes add, move or remove the icon. gutterIcons holds at most one icon per editor and is
 * shared by every path that adds or removes one. Icons are also removed when an editor is released
 * or when inline chat is disabled globally.
 */
package com.github.cyvotia.chat.inline

import com.github.cyvotia.CopilotIcons
import com.github.cyvotia.CopilotPluginService
import com.github.cyvotia.chat.inline.status.CachingInlineChatStatusService
import com.github.cyvotia.codeReview.CodeSnippetsReviewAction
import com.github.cyvotia.platform.utils.addSelectionListener
import com.github.cyvotia.platform.utils.file
import com.github.cyvotia.platform.utils.hasSelection
import com.github.cyvotia.platform.utils.newActionEvent
import com.github.cyvotia.platform.utils.uri
import com.github.cyvotia.settings.CopilotApplicationSettings
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.actionSystem.impl.SimpleDataContext
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.EditorFactory
import com.intellij.openapi.editor.event.EditorFactoryEvent
import com.intellij.openapi.editor.event.EditorFactoryListener
import com.intellij.openapi.editor.event.SelectionEvent
import com.intellij.openapi.editor.event.SelectionListener
import com.intellij.openapi.editor.markup.RangeHighlighter
import com.intellij.openapi.ui.popup.JBPopupFactory
import com.intellij.openapi.ui.popup.PopupStep
import com.intellij.openapi.ui.popup.util.BaseListPopupStep
import io.ktor.util.collections.ConcurrentMap
import java.awt.Point
import java.awt.event.MouseEvent
import java.util.concurrent.atomic.AtomicBoolean

object EditorActionGutterIcon {
    /**
     * Lets register() attach its listeners only once, even if it is called repeatedly or from
     * several threads at once.
     */
    private val isRegistered = AtomicBoolean(false)
    /**
     * Maps each editor to its single icon; every removal goes through removeGutterIcon so the
     * highlighter and this entry are dropped together.
     */
    internal val gutterIcons = ConcurrentMap<Editor, GutterIconInfo>()
    private val inlineStatusService = CachingInlineChatStatusService()
    
    // Horizontal distance of the popup from the click point
    private const val POPUP_OFFSET_X = 20
    
    fun register() {
        if (isRegistered.compareAndSet(false, true)) {
            addEditorFactoryListener()
            inlineStatusService.onGloballyDisabled {
                // The callback iterates over a toMap() snapshot because removeGutterIcon deletes
                // entries from gutterIcons during the loop.
                gutterIcons.toMap().forEach { (editor, info) ->
                    removeGutterIcon(editor, info.highlighter)
                }
            }
        }
    }
    
    
    private fun addEditorFactoryListener() {
        // The plugin service is the parent disposable, so the listener is unregistered when that
        // service is disposed.
        EditorFactory.getInstance().addEditorFactoryListener(object : EditorFactoryListener {
            override fun editorCreated(event: EditorFactoryEvent) {
                onEditorCreated(event.editor)
            }

            override fun editorReleased(event: EditorFactoryEvent) {
                // Drops the icon of a released editor so the map no longer holds that editor as a
                // key.
                gutterIcons[event.editor]?.let { info ->
                    removeGutterIcon(event.editor, info.highlighter)
                }
            }
        }, CopilotPluginService.getInstance())
    }
    
    internal fun onEditorCreated(editor: Editor) {
        editor.addSelectionListener(object : SelectionListener {
            override fun selectionChanged(e: SelectionEvent) {
                // A cleared selection removes the icon whether or not the gutter-icon setting is
                // on.
                if (!editor.hasSelection) {
                    gutterIcons[editor]?.let { info ->
                        removeGutterIcon(editor, info.highlighter)
                    }
                    return
                }
                
                // The setting is checked only on the add path, so turning it off leaves any
                // existing icon until the selection is cleared.
                if (!CopilotApplicationSettings.settings().inlineChatGutterIcon) {
                    return
                }

                
                // The icon goes on the line where the new selection starts, and out-of-range line
                // numbers are ignored.
                val selectionStart = editor.document.getLineNumber(e.newRange.startOffset)
                if (selectionStart < 0 || selectionStart >= editor.document.lineCount) {
                    return
                }
                
                val currentInfo = gutterIcons[editor]
                if (currentInfo == null || currentInfo.line != selectionStart) {
                    addGutterIcon(editor, selectionStart)
                }
            }
        })
    }
    
    internal fun addGutterIcon(editor: Editor, line: Int) {
        
        // The old icon is removed first, so if the file has no URI or is disabled, the editor is
        // left with no icon at all.
        gutterIcons[editor]?.let { info ->
            removeGutterIcon(editor, info.highlighter)
        }
        
        val file = editor.file
        val fileUri = file?.uri ?: return
        
        if (!inlineStatusService.isEnabledForFile(fileUri)) {
            return
        }
        
        val markupModel = editor.markupModel
        // Null text attributes on layer 0 mean the highlighter only carries the gutter renderer
        // and does not style the line.
        val highlighter = markupModel.addLineHighlighter(null, line, 0)
        
        highlighter.gutterIconRenderer = InlineChatGutterIconRenderer(line) { event ->
            showActionPopup(editor, event)
        }
        
        // Recording the icon lets the selection listener compare lines and lets later calls remove
        // it.
        gutterIcons[editor] = GutterIconInfo(line, highlighter)
    }
    
    private fun showActionPopup(editor: Editor, event: AnActionEvent) {
        val actions = listOf(
            PopupAction("Inline Chat", CopilotIcons.CopilotChatIcon) {
                InlineChatService.openInlineChat(editor)
            },
            PopupAction("Code Review", CopilotIcons.CodeReview) {
                // Code Review does nothing for an editor that has no project.
                editor.project?.let { proj ->
                    val action = CodeSnippetsReviewAction()
                    // Puts the project and this editor into the event's data context so the review
                    // action reads them from the event.
                    val dataContext = SimpleDataContext.builder()
                        .add(CommonDataKeys.PROJECT, proj)
                        .add(CommonDataKeys.EDITOR, editor)
                        .build()
                    val actionEvent = proj.newActionEvent(
                        "InlineChatGutterIcon",
                        context = dataContext
                    )
                    action.actionPerformed(actionEvent)
                }
            }
        )
        
        val step = object : BaseListPopupStep<PopupAction>(null, actions) {
            override fun getTextFor(value: PopupAction): String = value.text
            
            override fun getIconFor(value: PopupAction) = value.icon
            
            // The chosen action runs only on a final choice, and returning FINAL_CHOICE closes the
            // popup.
            override fun onChosen(selectedValue: PopupAction, finalChoice: Boolean): PopupStep<*>? {
                if (finalChoice) {
                    selectedValue.action()
                }
                return PopupStep.FINAL_CHOICE
            }
        }
        
        val popup = JBPopupFactory.getInstance().createListPopup(step)
        
        val inputEvent = event.inputEvent
        // A mouse click places the popup POPUP_OFFSET_X pixels to the right of the click, so a
        // click at (500, 300) opens it at (520, 300); other input falls back to the platform's
        // best position for the editor.
        if (inputEvent is MouseEvent) {
            val clickPoint = inputEvent.getLocationOnScreen()
            val popupPoint = Point(clickPoint.x + POPUP_OFFSET_X, clickPoint.y)
            popup.showInScreenCoordinates(editor.component, popupPoint)
        } else {
            popup.showInBestPositionFor(editor)
        }
    }
    
    internal fun removeGutterIcon(editor: Editor, highlighter: RangeHighlighter) {
        editor.markupModel.removeHighlighter(highlighter)
        // The entry is removed by editor key, whichever highlighter was passed in.
        gutterIcons.remove(editor)
    }
    
}
