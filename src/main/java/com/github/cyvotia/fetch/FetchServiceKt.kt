/*
 * Holds the single shared FetchService, which looks up the agent process service again for each
 * fetch.
 */
@file:JvmName("FetchServiceKt")

package com.github.cyvotia.fetch

import com.github.cyvotia.lang.agent.CopilotAgentProcessService

private val fetchService = FetchService { CopilotAgentProcessService.getInstance() }

fun getFetchService() = fetchService
