/*
 * Holds one diff line: its change type and text.
 */
package com.github.cyvotia.diff

class DiffLine(
    var type: DiffLineType = DiffLineType.UNCHANGED,
    var content: String = ""
)
