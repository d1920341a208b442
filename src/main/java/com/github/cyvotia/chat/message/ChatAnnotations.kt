package com.github.cyvotia.chat.message

import com.github.cyvotia.chat.conversation.agent.rpc.ChatAnnotation

/**
 * The annotations whose [ChatAnnotation.startOffset]..[ChatAnnotation.stopOffset] range shares at
 * least one position with [start]..[end] (both ends inclusive), in list order.
 */
fun List<ChatAnnotation>.overlappingAnnotations(start: Int, end: Int): List<ChatAnnotation> =
    filter { it.startOffset <= end && it.stopOffset >= start }
