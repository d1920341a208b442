package com.github.cyvotia.completion.context.provider

import com.google.gson.annotations.SerializedName

/**
 * Represents a position in a text document.
 */
data class Position(
    @SerializedName("line")
    val line: Int,
    @SerializedName("character")
    val character: Int
)
