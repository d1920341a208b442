/*
 * Puts the given text on the IDE clipboard as a plain string selection.
 */
package com.github.cyvotia.chat.utils

import com.intellij.openapi.ide.CopyPasteManager
import java.awt.datatransfer.StringSelection

/**
 * Copy text to clipboard
 */
fun copyToClipBoard(text: String?) {
  CopyPasteManager.getInstance().setContents(StringSelection(text))
}
