@file:JvmName("BYOKModelServiceKt")

package com.github.cyvotia.chat.conversation.agent.rpc.command.byok

/**
 * Get the singleton instance of BYOKModelService.
 */
fun BYOKModelService(): BYOKModelService = ModelService
