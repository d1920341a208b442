/*
 * Turns the agent's raw auth status into CopilotAuthStatus callbacks. A subscription listens for
 * CopilotStatusListener events on the application message bus and re-reads the status from the
 * agent-backed GitHub service on each event. It forwards the status only when hasChanged finds a
 * real difference from the last forwarded value. The listener and the initial read share the last
 * value and a signed-in flag through the closure.
 */
package com.github.cyvotia.status

import com.github.cyvotia.chat.user.GitHubUser
import com.github.cyvotia.github.GitHubService
import com.github.cyvotia.lang.agent.AgentGitHubService
import com.github.cyvotia.lang.agent.commands.AuthStatusResult
import com.github.cyvotia.platform.utils.application
import com.github.cyvotia.platform.utils.subscribe
import com.intellij.openapi.application.ApplicationManager

/**
 * A missing service throws with its class loader in the message, and the cast fails if the
 * registered implementation is not AgentGitHubService.
 */
private fun getAgentGitHubService(): AgentGitHubService {
	val application = ApplicationManager.getApplication()

	return application.getService(GitHubService::class.java).let {
		it ?: throw RuntimeException("Cannot find service ${GitHubService::class.java.name} (classloader: ${GitHubService::class.java.getClassLoader()}")
	} as AgentGitHubService
}

/**
 * Any exception from the lookup or the status call becomes null, which maps to Unknown.
 */
private fun getCurrentStatus() = runCatching { getAgentGitHubService().getStatus() }.getOrNull()

public fun subscribeToCopilotAuthStatus(onStatus: (CopilotAuthStatus) -> Unit): CopilotAuthStatusSubscription {
	var lastStatus: AuthStatusResult? = null
	var hasSignedIn = false

	val connection = application().subscribe(CopilotStatusListener.TOPIC, CopilotStatusListener { _, _ ->
		var status = getCurrentStatus()

		// Once signed in, a failed status lookup is reported as signed out.
		if (hasSignedIn && status == null) {
			status = AuthStatusResult(AuthStatusResult.Status.NotSignedIn, null, null)
		}

		if (status?.status == AuthStatusResult.Status.Ok) {
			hasSignedIn = true
		}

		// Example: a last value of Ok with user A and a new MaybeOk with user A gives no callback,
		// but user B does. Before the first Ok, a failed lookup stays null, and against a null
		// last value nothing is sent.
		if (hasChanged(lastStatus, status)) {
			lastStatus = status
			onStatus(toCopilotStatus(status))
		}
	})
	// Read after subscribing, so a change between the two is not missed.
	lastStatus = getCurrentStatus()
	if (lastStatus?.status == AuthStatusResult.Status.Ok) {
		hasSignedIn = true
	}
	// The callback always runs once here with the current state, even Unknown, before any
	// bus-driven update.
	onStatus(toCopilotStatus(lastStatus))

	return object : CopilotAuthStatusSubscription {

		override fun unsubscribe() {
			connection.disconnect()
		}

	}
	
}

/**
 * Fires immediately if already signed in, then again whenever a later change maps to Ready, such
 * as a different user.
 */
public fun onCopilotReady(onReady: (GitHubUser) -> Unit): CopilotAuthStatusSubscription =
	subscribeToCopilotAuthStatus { status ->
		if (status is CopilotAuthStatus.Ready) {
			onReady(status.user)
		}
	}

val CopilotAuthStatus.isReady get() = this is CopilotAuthStatus.Ready

val CopilotAuthStatus.isNotSignedIn get() = this is CopilotAuthStatus.NotSignedIn

val CopilotAuthStatus.isTokenInvalid get() = this is CopilotAuthStatus.TokenInvalid

val CopilotAuthStatus.isNotAuthorized get() = this is CopilotAuthStatus.NotAuthorized

val CopilotAuthStatus.isFailedToGetToken get() = this is CopilotAuthStatus.FailedToGetToken

val CopilotAuthStatus.isUnknown get() = this is CopilotAuthStatus.Unknown

/**
 * Ok and MaybeOk count as the same state, so between them only a different user is a change. For
 * the other statuses only the kind is compared and user data is ignored. Null equals only null.
 */
public fun hasChanged(current: AuthStatusResult?, other: AuthStatusResult?): Boolean {
	// Check holistically if the statuses are the same, including user information.
	if (current == null && other == null) return false
	if ((current != null && other == null) ||
		(current == null && other != null)
	) {
		return true
	}

	current as AuthStatusResult
	other as AuthStatusResult

	return when (current.status) {
		AuthStatusResult.Status.Ok -> {
			when (other.status) {
				AuthStatusResult.Status.Ok, AuthStatusResult.Status.MaybeOk -> {
					current.user != other.user
				}
				else -> {
					true
				}
			}
		}
		AuthStatusResult.Status.MaybeOk -> {
			when (other.status) {
				AuthStatusResult.Status.MaybeOk, AuthStatusResult.Status.Ok -> {
					current.user != other.user
				}
				else -> {
					true
				}
			}
		}
		AuthStatusResult.Status.NotSignedIn -> {
			other.status != AuthStatusResult.Status.NotSignedIn
		}
		AuthStatusResult.Status.NotAuthorized -> {
			other.status != AuthStatusResult.Status.NotAuthorized
		}
		AuthStatusResult.Status.FailedToGetToken -> {
			other.status != AuthStatusResult.Status.FailedToGetToken
		}
		AuthStatusResult.Status.TokenInvalid -> {
			other.status != AuthStatusResult.Status.TokenInvalid
		}
	}
}

private fun toCopilotStatus(result: AuthStatusResult?): CopilotAuthStatus = when (result?.status) {
	null -> CopilotAuthStatus.Unknown
	// An Ok or MaybeOk result without a user maps to NotSignedIn rather than Ready.
	AuthStatusResult.Status.Ok, AuthStatusResult.Status.MaybeOk -> result.user?.let {
		CopilotAuthStatus.Ready(GitHubUser(it))
	} ?: CopilotAuthStatus.NotSignedIn
	AuthStatusResult.Status.NotSignedIn -> CopilotAuthStatus.NotSignedIn
	AuthStatusResult.Status.NotAuthorized -> CopilotAuthStatus.NotAuthorized
	AuthStatusResult.Status.FailedToGetToken -> CopilotAuthStatus.FailedToGetToken
	AuthStatusResult.Status.TokenInvalid -> CopilotAuthStatus.TokenInvalid
}
