package com.github.cyvotia.platform.utils

import com.intellij.openapi.editor.LogicalPosition

/**
 * Represents a range between two logical positions in an editor, containing start and end coordinates.
 *
 * This data class is used to specify text ranges within an editor, typically for operations like
 * text selection, replacement, or position tracking. Both positions are represented as logical
 * positions which are independent of the visual representation in the editor.
 *
 * @property start The starting position of the range (inclusive)
 * @property end The ending position of the range (exclusive or inclusive, depending on context)
 *
 */
data class LogicalPositionRange(val start: LogicalPosition, val end: LogicalPosition)
