/*
 * Builds a list of annotations from varargs, under the JVM class name ChatAnnotationKt.
 */
@file:JvmName("ChatAnnotationKt")

package com.github.cyvotia.chat.conversation.agent.rpc

fun ChatAnnotations(vararg chatAnnotation: ChatAnnotation): List<ChatAnnotation> = listOf(
    *chatAnnotation,
)
