package com.github.cyvotia.chat.conversation.agent.context.skill.editor.current

import com.google.gson.annotations.SerializedName

/**
 * Represents a position in the editor of the IDE.
 * @see VisibleRange
 * @see Selection
 *
 * @property[line] the line number of the position.
 * @property[character] the character number of the position.
 */
data class Position(
    @SerializedName("line")
    val line: Int,
    @SerializedName("character")
    val character: Int,
)
