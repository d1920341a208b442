/*
 * Two edit modes, each with the label the picker shows.
 */
package com.github.cyvotia.util

enum class EditType(val type: String) {
    EDIT("Edit"),
    AGENT("Agent")
}
