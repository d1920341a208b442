/*
 * Binds deleteWorkingSetItem to one AgentSessionPersistenceService receiver as a suspend function
 * value that takes a session id and an item id.
 */
package com.github.cyvotia.agent.session.persistence

import kotlin.jvm.internal.FunctionReferenceImpl

private class MigrationAgentSessionPersistenceServiceDeleteWorkingSetItem3(
    receiver: Any,
) : FunctionReferenceImpl(
    3,
    receiver,
    AgentSessionPersistenceService::class.java,
    "deleteWorkingSetItem",
    "deleteWorkingSetItem(Ljava/lang/String;Ljava/lang/String;Lkotlin/coroutines/Continuation;)Ljava/lang/Object;",
    0,
),
    suspend (String, String) -> Any? {
    /**
     * Session id comes first and item id second, matching the descriptor. The service's result is
     * discarded and Unit is returned.
     */
    override suspend fun invoke(
        sessionId: String,
        itemId: String,
    ) {
        (receiver as AgentSessionPersistenceService).deleteWorkingSetItem(sessionId, itemId)
    }
}
