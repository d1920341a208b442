package com.github.cyvotia.context

import com.github.cyvotia.chat.input.PopupController
import com.github.cyvotia.context.group.Action
import com.github.cyvotia.context.references.components.isMcpTool
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import javax.swing.JComponent
import javax.swing.text.JTextComponent

/**
 * Controller for the context popup in chat input.
 * Shows only files popup when user types '#'.
 */
 class ContextPopupController(
     private val project: Project,
     private val parentComponent: JComponent,
     private val onFileSelected: (VirtualFile) -> Unit,
     private val onActionSelected: (Action) -> Unit,
     private val getCurrentContextFiles: () -> Set<String>
 ) : PopupController<Any> {

     private var popup: FilesOnlyContextPopup? = null
     private var isEnabled: Boolean = false

    /**
     * Update popup state based on text input
     */
     fun updateState(text: String) {
         // The popup is tied to a trailing '#'. It opens or closes only when that state changes,
         // not on every keystroke.
         val shouldShow = text.endsWith("#")

        if (shouldShow && !isEnabled) {
            show()
        } else if (!shouldShow && isEnabled) {
            close()
        }
    }

    private fun show() {
        // Guards against stacking a second popup over the first.
        if (popup != null) return

        popup = FilesOnlyContextPopup(
            project = project,
            onFileSelected = { file ->
                // Replace the "#" with file reference
                replaceHashWithFileReference(file)
                onFileSelected(file)
                close()
            },
            onActionSelected = { action ->
                // Remove the "#" when an action is selected
                removeHashCharacter()
                onActionSelected(action)
                close()
            },
            getCurrentContextFiles = getCurrentContextFiles
        )
        popup?.show(parentComponent)
        isEnabled = true
    }

    override fun isPopupEnabled() = isEnabled

    /**
     * Resetting both fields lets the next trailing '#' open a fresh popup.
     */
    override fun close() {
        popup?.close()
        popup = null
        isEnabled = false
    }

    override fun highlightPrevious() {
        popup?.highlightPrevious()
    }

    override fun highlightNext() {
        popup?.highlightNext()
    }

    override fun select(item: Any?) {
        popup?.select()
        close()
    }

    fun dispose() {
        close()
    }

    /**
     * Replace the "#" character in the text with the selected file reference
     */
     private fun replaceHashWithFileReference(item: VirtualFile) {
         // Text is edited only for text components. The callbacks still run either way.
         val textField = parentComponent as? JTextComponent ?: return
         val document = textField.document
         val text = textField.text

        // If the last character is "#", it means it's triggered by typing "#"
        // In this case, we need to remove the "#" before adding the result.
        if (!text.endsWith("#")) {
            return
        }

        val isTool = item.isMcpTool

        val displayName = if (isTool) {
            // For example, a tool file "search.tool-type" is inserted as "#tool:search ".
            item.name.removeSuffix(".tool-type")
        } else {
            item.name
        }

        // Find the start position of the consecutive "#" characters at the end
        var hashStartPos = text.length
        // For "see ##", this stops at index 4, so both hashes are replaced.
        while (hashStartPos > 0 && text[hashStartPos - 1] == '#') {
            hashStartPos--
        }

        // Prepare the replacement text
        val prefix = if (isTool) "#tool:" else "#file:"
        // The trailing space separates the reference from whatever is typed next.
        val replacement = "$prefix$displayName "

        // Remove consecutive "#" and insert the reference at that position
        try {
            // Remove the consecutive "#" characters from the end
            document.remove(hashStartPos, text.length - hashStartPos)

            // Insert the file reference at that position
            document.insertString(hashStartPos, replacement, null)

            // Move the cursor to the end
            textField.caretPosition = document.length
        } catch (e: Exception) {
            // Fallback: use simple replace if document operations fail
            val beforeHashes = text.substring(0, hashStartPos)
            // This rebuilds the text from the copy taken before editing, which drops all trailing
            // hashes.
            textField.text = beforeHashes + replacement
            textField.caretPosition = textField.text.length
        }
    }

    /**
     * Remove the "#" character from the text when an action is selected
     */
     private fun removeHashCharacter() {
         val textField = parentComponent as? JTextComponent ?: return
         val text = textField.text

        // Remove the "#" character from the end
        if (text.endsWith("#")) {
            // Only one '#' is dropped here, while a file pick removes every consecutive trailing
            // '#'.
            val newText = text.dropLast(1)
            textField.text = newText
            textField.caretPosition = textField.text.length
        }
    }
}
