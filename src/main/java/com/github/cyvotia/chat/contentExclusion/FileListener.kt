/*
 * Receives editor file open and close events as EditorFile values.
 */
package com.github.cyvotia.chat.contentExclusion

interface FileListener {
    fun fileOpened(file: EditorFile)

    fun fileClosed(file: EditorFile)
}
