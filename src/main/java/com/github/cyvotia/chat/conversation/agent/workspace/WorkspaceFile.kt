package com.github.cyvotia.chat.conversation.agent.workspace

/**
 * Exposes only a URI string and is what FileWatcher callbacks receive.
 */
interface WorkspaceFile {
    val uri: String
}
