/*
 * Binds getWorkingSetItem to one AgentSessionPersistenceService receiver as a suspend function
 * value that looks up an item by session id and item id.
 */
package com.github.cyvotia.agent.session.persistence

import kotlin.jvm.internal.FunctionReferenceImpl

private class MigrationAgentSessionPersistenceServiceGetWorkingSetItem3(
    receiver: Any,
) : FunctionReferenceImpl(
    3,
    receiver,
    AgentSessionPersistenceService::class.java,
    "getWorkingSetItem",
    "getWorkingSetItem(Ljava/lang/String;Ljava/lang/String;Lkotlin/coroutines/Continuation;)Ljava/lang/Object;",
    0,
),
    suspend (String, String) -> Any? {
    /**
     * Returns the service's result as is, including null. Both ids are Strings, so their order
     * must match the service's parameters: session first.
     */
    override suspend fun invoke(
        sessionId: String,
        itemId: String,
    ): PersistedAgentWorkingSetItem? = (receiver as AgentSessionPersistenceService).getWorkingSetItem(sessionId, itemId)
}
