package com.github.cyvotia.agent.session.persistence

import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Arity 1 is only the Continuation; listAllSessions takes no arguments, so invoke has none either.
 */
private class MigrationAgentSessionPersistenceServiceListAllSessions2(
    receiver: Any,
) : FunctionReferenceImpl(
    1,
    receiver,
    AgentSessionPersistenceService::class.java,
    "listAllSessions",
    "listAllSessions(Lkotlin/coroutines/Continuation;)Ljava/lang/Object;",
    0,
),
    suspend () -> List<PersistedAgentSession> {
    override suspend fun invoke(): List<PersistedAgentSession> = (receiver as AgentSessionPersistenceService).listAllSessions()
}
