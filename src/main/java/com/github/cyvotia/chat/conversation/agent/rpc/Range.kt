package com.github.cyvotia.chat.conversation.agent.rpc

/**
 * The edit conversation's range has the same wire shape (start/end of this package's [Position]),
 * so chat references share it.
 */
typealias Range = com.github.cyvotia.agent.edit.conversation.agent.rpc.Range
