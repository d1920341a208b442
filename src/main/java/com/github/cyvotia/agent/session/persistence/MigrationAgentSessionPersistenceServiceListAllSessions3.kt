/*
 * Binds listAllSessions to one AgentSessionPersistenceService receiver as a suspend function value
 * that takes no arguments.
 */
package com.github.cyvotia.agent.session.persistence

import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Arity 1 counts only the Continuation, since listAllSessions takes no other parameter.
 */
private class MigrationAgentSessionPersistenceServiceListAllSessions3(
    receiver: Any,
) : FunctionReferenceImpl(
    1,
    receiver,
    AgentSessionPersistenceService::class.java,
    "listAllSessions",
    "listAllSessions(Lkotlin/coroutines/Continuation;)Ljava/lang/Object;",
    0,
),
    suspend () -> Any? {
    /**
     * Returns the service's list as is. The non-null List type narrows the Any? of the function
     * interface.
     */
    override suspend fun invoke(): List<PersistedAgentSession> = (receiver as AgentSessionPersistenceService).listAllSessions()
}
