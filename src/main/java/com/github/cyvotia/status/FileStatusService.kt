/*
 * Checks a file's status by URI with the Copilot agent process and reports through error and
 * success callbacks. DEFAULT is the agent-backed implementation.
 */
package com.github.cyvotia.status

import com.github.cyvotia.lang.agent.CopilotAgentProcessService
import com.github.cyvotia.lang.agent.commands.CheckFileStatusCommand
import com.github.cyvotia.lang.agent.commands.CheckFileStatusResult

public interface FileStatusService {

	public fun checkFileStatus(
		fileUri: String,
		onError: (Throwable) -> Unit,
		onSuccess: (CheckFileStatusResult) -> Unit
	)

	public companion object {

		public val DEFAULT: FileStatusService = object : FileStatusService {

			override fun checkFileStatus(
				fileUri: String,
				onError: (Throwable) -> Unit,
				onSuccess: (CheckFileStatusResult) -> Unit
			) {
				// Exceptions thrown while getting the service or issuing the command also go to
				// onError instead of the caller.
				runCatching {
					CopilotAgentProcessService.getInstance().executeCommand(CheckFileStatusCommand(fileUri))
						.onError(onError)
						.onSuccess(onSuccess)
				}.onFailure {
					onError(it)
				}
			}

		}
	}

}
