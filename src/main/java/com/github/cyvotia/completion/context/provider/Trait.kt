package com.github.cyvotia.completion.context.provider

import com.google.gson.annotations.SerializedName

/**
 * Represents a trait: a named fact about the code around the cursor, such as the language level
 *
 * @property name The trait's name
 * @property value The trait's value
 */
data class Trait(
    @SerializedName("name")
    val name: String,
    @SerializedName("value")
    val value: String,
) : ContextItem
