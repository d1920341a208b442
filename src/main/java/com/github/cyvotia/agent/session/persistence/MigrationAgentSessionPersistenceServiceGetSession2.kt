/*
 * Binds getSession to one AgentSessionPersistenceService receiver as a suspend function value that
 * maps a session id to a PersistedAgentSession or null.
 */
package com.github.cyvotia.agent.session.persistence

import kotlin.jvm.internal.FunctionReferenceImpl

private class MigrationAgentSessionPersistenceServiceGetSession2(
    receiver: Any,
) : FunctionReferenceImpl(
    2,
    receiver,
    AgentSessionPersistenceService::class.java,
    "getSession",
    "getSession(Ljava/lang/String;Lkotlin/coroutines/Continuation;)Ljava/lang/Object;",
    0,
),
    suspend (String) -> Any? {
    /**
     * Returns the service's result unchanged, null included. The declared type narrows the Any? of
     * the function interface.
     */
    override suspend fun invoke(sessionId: String): PersistedAgentSession? = (receiver as AgentSessionPersistenceService).getSession(sessionId)
}
