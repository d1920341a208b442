/*
 * Handle returned by status subscriptions; unsubscribe ends delivery of further updates.
 */
package com.github.cyvotia.status

public interface CopilotAuthStatusSubscription {

	public fun unsubscribe()
	
}
