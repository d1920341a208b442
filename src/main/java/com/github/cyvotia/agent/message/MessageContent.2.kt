package com.github.cyvotia.agent.message

/**
 * Content that is already hidden is not wrapped a second time.
 */
fun MessageContent.hide(): MessageContent {
    return if (this is MessageContent.Hide) this else MessageContent.Hide(this)
}


fun MessageContent.reveal(): MessageContent {
    // Only one Hide layer is removed.
    return if (this is MessageContent.Hide) content else this
}

fun Iterable<MessageContent>.reveal(): Iterable<MessageContent> {
    return map { it.reveal() }
}
