/*
 * Builds a partial-result token by putting "PRT-" before the given string or a random UUID.
 */
package com.github.cyvotia.agent.edit.conversation.agent.rpc

import java.util.UUID

fun partialResultToken(token: String = UUID.randomUUID().toString()) = "PRT-$token"
