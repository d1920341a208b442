package com.github.cyvotia.agent.edit.session

import com.intellij.openapi.vfs.VirtualFile

/**
 * Represents an item in the working set of an edit session.
 */
data class WorkingSetItem(
    val file: VirtualFile,
    var state: WorkingSetItemState = WorkingSetItemState.NoChange
)
