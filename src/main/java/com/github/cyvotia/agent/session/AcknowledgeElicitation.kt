/*
 * Acknowledges an elicitation by calling acknowledge directly on its token.
 */
package com.github.cyvotia.agent.session

import com.github.cyvotia.util.AcknowledgeToken

internal suspend fun acknowledgeElicitation(token: AcknowledgeToken) {
    token.acknowledge()
}
