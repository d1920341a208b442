/*
 * Declares a message-bus topic for diff outcomes, and subscribers override only the callbacks they
 * need, since each method has an empty default body.
 */
package com.github.cyvotia.diff

import com.intellij.openapi.vfs.VirtualFile
import com.intellij.util.messages.Topic

interface DiffEventListener {
    fun onChangesAccepted(file: VirtualFile) {}
    fun onChangesDiscarded(file: VirtualFile) {}
    fun onDiffCompleted(file: VirtualFile) {}

    companion object {
        val TOPIC: Topic<DiffEventListener> = Topic.create(
            "CopilotDiffEvents",
            DiffEventListener::class.java
        )
    }
}
