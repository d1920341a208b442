/*
 * Returns the same shared PreconditionsService object from every call.
 */
package com.github.cyvotia.chat.precondition

fun ChatPreconditionsService(): ChatPreconditionsService = PreconditionsService
