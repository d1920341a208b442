package com.github.cyvotia.chat.inline.status

/**
 * Initialise the [InlineChatStatusService] instance
 *
 * @return [InlineChatStatusService] singleton instance
 */
fun InlineChatStatusService(): InlineChatStatusService = InlineChatStatusServiceProvider.get()
