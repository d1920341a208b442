/*
 * Sets the JVM class name so Java callers reach the function as CodeEditKt.CodeEdits.
 */
@file:JvmName("CodeEditKt")

package com.github.cyvotia.chat.conversation.agent.rpc

/**
 * Spreads the varargs into listOf, so the read-only list keeps argument order and is empty when no
 * arguments are given.
 */
fun CodeEdits(vararg codeEdit: CodeEdit): List<CodeEdit> {
    return listOf(*codeEdit)
}
