/*
 * Builds a follow-up list from varargs, or returns a given list unchanged.
 */
@file:JvmName("ChatFollowUpKt")

package com.github.cyvotia.chat.message

fun ChatFollowUps(vararg followUps: ChatFollowUp) = listOf(*followUps)

fun ChatFollowUps(followUps: List<ChatFollowUp>) = followUps
