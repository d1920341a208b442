/*
 * Subscription entry point whose companion object is the default implementation, delegating to
 * subscribeToCopilotAuthStatus.
 */
package com.github.cyvotia.status

public interface CopilotAuthStatusService {

	public fun subscribe(onStatus: (CopilotAuthStatus) -> Unit): CopilotAuthStatusSubscription

	public companion object : CopilotAuthStatusService {

		override fun subscribe(onStatus: (CopilotAuthStatus) -> Unit) = subscribeToCopilotAuthStatus(onStatus)

	}

}
