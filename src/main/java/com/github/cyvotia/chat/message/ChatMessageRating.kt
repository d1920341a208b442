/*
 * Maps ratings to the integers 0, 1 and -1, with a reverse lookup that throws
 * IllegalArgumentException for any other value, such as 2.
 */
package com.github.cyvotia.chat.message

enum class ChatMessageRating(
    val value: Int,
) {
    UNRATED(0),
    HELPFUL(1),
    UNHELPFUL(-1),
    ;

    companion object {
        fun fromValue(value: Int): ChatMessageRating =
            entries
                .firstOrNull { it.value == value }
                ?: throw IllegalArgumentException("Invalid value: $value")
    }
}
