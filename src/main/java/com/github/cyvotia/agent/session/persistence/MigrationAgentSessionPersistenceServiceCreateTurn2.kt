/*
 * Binds AgentSessionPersistenceService.createTurn to one receiver as a suspend function value that
 * takes a PersistedAgentTurn.
 */
package com.github.cyvotia.agent.session.persistence

import kotlin.jvm.internal.FunctionReferenceImpl

private class MigrationAgentSessionPersistenceServiceCreateTurn2(
    receiver: Any,
) : FunctionReferenceImpl(
    2,
    receiver,
    AgentSessionPersistenceService::class.java,
    "createTurn",
    "createTurn(Lcom/github/cyvotia/agent/session/persistence/PersistedAgentTurn;Lkotlin/coroutines/Continuation;)Ljava/lang/Object;",
    0,
),
    suspend (PersistedAgentTurn) -> Any? {
    /**
     * The receiver is cast on each call, so a wrong receiver type fails only here. The turn is
     * passed through unchanged and any result is dropped.
     */
    override suspend fun invoke(turn: PersistedAgentTurn) {
        (receiver as AgentSessionPersistenceService).createTurn(turn)
    }
}
