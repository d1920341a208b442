/*
 * Builds work-done tokens as "WDT-" plus the given token or a random UUID.
 */
package com.github.cyvotia.chat.conversation.agent.rpc

import java.util.UUID

fun workDoneToken(token: String = UUID.randomUUID().toString()) = "WDT-${token}"
