/*
 * Acknowledges a tool confirmation by calling acknowledge directly on its token.
 */
package com.github.cyvotia.agent.session

import com.github.cyvotia.util.AcknowledgeToken

internal suspend fun acknowledgeToolConfirmation(token: AcknowledgeToken) {
    token.acknowledge()
}
