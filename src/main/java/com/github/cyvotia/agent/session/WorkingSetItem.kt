/*
 * Tracks a working-set file with its starting text, a mutable state and a string-to-string content
 * map.
 */
package com.github.cyvotia.agent.session

import com.intellij.openapi.vfs.VirtualFile

data class WorkingSetItem(
    val file: VirtualFile,
    val originalContent: String,
    var state: WorkingSetItemState = WorkingSetItemState.NoChange,
    var turnOriginalContent: Map<String, String> = emptyMap()
)
