package com.github.cyvotia.chat.contentExclusion

import com.github.cyvotia.platform.utils.LogicalPositionRange
import java.time.Instant

/**
 * Represents an open [EditorFile] in the project.
 */
interface EditorFile {
    /**
     * The URI of the file
     */
    val uri: String

    /**
     * The last modification time of the file
     */
    val modifiedAt: Instant

    /**
     * Initial visible range in the editor
     */
    val initialVisibleRange: LogicalPositionRange?

    /**
     * Add a listener to the visible range change
     */
    fun addVisibleRangeListener(listener: (LogicalPositionRange) -> Unit)
}
