/*
 * A scroll direction, with NONE for when no movement applies.
 */
package com.github.cyvotia.chat.message

enum class ScrollType {
    UP,
    DOWN,
    NONE
}
