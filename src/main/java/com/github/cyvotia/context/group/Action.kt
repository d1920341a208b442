package com.github.cyvotia.context.group

import com.intellij.openapi.vfs.VirtualFile
import javax.swing.Icon

/**
 * An action that adds files to the context without a lookup item being picked.
 */
interface Action {
    /**
     * Label and icon used to present this action.
     */
    val displayName: String
    val icon: Icon

    /**
     * Handle the action and pass the files it selects to the callback.
     */
    fun handleSelection(callback: (VirtualFile) -> Unit)
}
