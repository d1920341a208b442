package com.github.cyvotia.chat.inline.status

/**
 * Initialise the service and return the same instance
 *
 * @return [CachingInlineChatStatusService]
 */
fun CachingInlineChatStatusService(): CachingInlineChatStatusService = CachingInlineChatStatusServiceProvider.get()
