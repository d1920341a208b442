/*
 * Lists chat result outcomes, each paired with its camel-case text, such as offTopic for
 * OFF_TOPIC.
 */
package com.github.cyvotia.chat.message

enum class ChatResultType(
    val text: String,
) {
    SUCCESS("success"),
    OFF_TOPIC("offTopic"),
    CANCELED("canceled"),
    FILTERED("filtered"),
    LENGTH("length"),
    FAILED("failed"),
    UNKNOWN("unknown"),
}
