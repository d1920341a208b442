/*
 * Wraps vararg steps in a list; Java sees it on StepKt.
 */
@file:JvmName("StepKt")

package com.github.cyvotia.chat.conversation.agent.rpc.message

fun Steps(vararg step: Step): List<Step> = listOf(*step)
