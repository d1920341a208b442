package com.github.cyvotia.platform.utils

import com.github.cyvotia.platform.utils.observability.GitHubLogger
import com.github.cyvotia.platform.utils.observability.Logger
import java.awt.Toolkit
import java.awt.datatransfer.DataFlavor
import java.awt.event.KeyEvent
import java.awt.event.KeyListener
import javax.swing.text.JTextComponent

/**
 * Utility class for handling text paste operations that preserve newlines.
 */
object TextPasteUtil {
    private val log: Logger = GitHubLogger(TextPasteUtil::class.java)

    /**
     * Creates a KeyListener that, after a paste, restores the newlines of the
     * pasted text when they were inserted as spaces.
     */
    fun createTextPasteKeyListener(textComponent: JTextComponent): KeyListener {
        return object : KeyListener {
            override fun keyTyped(e: KeyEvent?) {}
            override fun keyPressed(e: KeyEvent?) {}

            /**
             * Runs after the component has handled the paste, so the pasted text already sits
             * before the caret.
             */
            override fun keyReleased(e: KeyEvent?) {
                if (e == null) return

                // Both Ctrl and Meta are accepted so the check covers Windows/Linux and macOS
                // shortcuts.
                val isPasteShortcut = e.keyCode == KeyEvent.VK_V &&
                    (e.isControlDown || e.isMetaDown)
                
                if (isPasteShortcut) {
                    try {
                        val clipboard = Toolkit.getDefaultToolkit().systemClipboard
                        val transferable = clipboard.getContents(null) ?: return
                        
                        // Only intervene if image flavor is NOT present
                        if (transferable.isDataFlavorSupported(DataFlavor.imageFlavor)) {
                            return
                        }
                        
                        if (!transferable.isDataFlavorSupported(DataFlavor.stringFlavor)) {
                            return
                        }

                        val text = transferable.getTransferData(DataFlavor.stringFlavor) as? String 
                            ?: return
                        
                        // An empty paste would give a zero-length match, so there is nothing to
                        // restore.
                        if (text.isEmpty()) return

                        val currentText = textComponent.text
                        val currentCaret = textComponent.caretPosition
                        
                        // Look for the pasted text with newlines replaced by spaces just before the caret
                        val expectedSpaceText = text.replace("\n", " ")
                        
                        // Example: pasting "a\nb" leaves "a b" ending at the caret, say 7, so
                        // start is 7 - 3 = 4.
                        val start = currentCaret - expectedSpaceText.length
                        val end = currentCaret
                        
                        // The bounds checks keep substring from throwing when the caret is too
                        // close to the start.
                        if (start >= 0 && end <= currentText.length && currentText.substring(start, end) == expectedSpaceText) {
                            // Replace the space-separated text with the original text (including newlines)
                            textComponent.document.remove(start, expectedSpaceText.length)
                            // The caret is moved to start so replaceSelection inserts the original
                            // text where the spaced copy was.
                            textComponent.caretPosition = start
                            textComponent.replaceSelection(text)
                            
                            // Log success with diagnostic information
                            val newlineCount = text.count { it == '\n' }
                            log.info("Text pasted successfully with newlines preserved (length: ${text.length}, newlines: $newlineCount)")
                        }
                    } catch (exception: Exception) {
                        // Log exception for debugging but don't interfere with normal paste operation
                        log.warn("Failed to paste text: ${exception.message}", exception)
                    }
                }
            }
        }
    }
}
