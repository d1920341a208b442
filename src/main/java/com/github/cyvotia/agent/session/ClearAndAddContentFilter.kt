package com.github.cyvotia.agent.session

import com.github.cyvotia.agent.message.MessageContent

/**
 * Message content filter for clear-and-add; accepts all content.
 */
internal val ClearAndAddContentFilter: (MessageContent) -> Boolean = { true }
