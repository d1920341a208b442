/*
 * Event kinds for the typewriter queue; a processed DONE enqueues the listener execution.
 */
package com.github.cyvotia.chat.message

enum class TypewriterEventType {
    ADD_TEXT,
    DONE,
    EXECUTE_ON_COMPLETE_LISTENERS,
}
