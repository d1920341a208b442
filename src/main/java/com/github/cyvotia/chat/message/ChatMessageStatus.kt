/*
 * Lists message outcomes, of which only OK makes isOk true.
 */
package com.github.cyvotia.chat.message

enum class ChatMessageStatus {
    OK,
    ERROR,
    FILTERED,
    CANCELLED,
    ;

    val isOk
        get() = this == OK
}
