/*
 * Blocked checks on file status results, comparing the status string to the literal blocked.
 */
package com.github.cyvotia.status

import com.github.cyvotia.lang.agent.commands.CheckFileStatusResult

public val CheckFileStatusResult.isBlocked: Boolean
	get() = status == "blocked"

public val CheckFileStatusResult.isNotBlocked: Boolean
	get() = !isBlocked
