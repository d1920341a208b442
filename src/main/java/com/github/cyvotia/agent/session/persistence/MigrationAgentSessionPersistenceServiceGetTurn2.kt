/*
 * Binds getTurn to one AgentSessionPersistenceService receiver as a suspend function value that
 * looks up a turn by session id and turn id.
 */
package com.github.cyvotia.agent.session.persistence

import kotlin.jvm.internal.FunctionReferenceImpl

private class MigrationAgentSessionPersistenceServiceGetTurn2(
    receiver: Any,
) : FunctionReferenceImpl(
    3,
    receiver,
    AgentSessionPersistenceService::class.java,
    "getTurn",
    "getTurn(Ljava/lang/String;Ljava/lang/String;Lkotlin/coroutines/Continuation;)Ljava/lang/Object;",
    0,
),
    suspend (String, String) -> Any? {
    /**
     * Passes the ids in order and returns the service's PersistedAgentTurn, or its null,
     * unchanged. The cast fails here if the receiver has another type.
     */
    override suspend fun invoke(
        sessionId: String,
        turnId: String,
    ): PersistedAgentTurn? = (receiver as AgentSessionPersistenceService).getTurn(sessionId, turnId)
}
