/*
 * The project view the status code needs: open files, file events, deferred start.
 */
package com.github.cyvotia.chat.contentExclusion

interface Project {
    val allOpenFiles: List<EditorFile>

    fun addFileListener(listener: FileListener)

    fun runWhenInitialized(action: () -> Unit)

}
