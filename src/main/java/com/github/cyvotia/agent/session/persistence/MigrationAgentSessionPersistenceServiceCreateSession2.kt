/*
 * Binds AgentSessionPersistenceService.createSession to one receiver as a suspend function value.
 * Calling invoke forwards the session to that receiver.
 */
package com.github.cyvotia.agent.session.persistence

import kotlin.jvm.internal.FunctionReferenceImpl

private class MigrationAgentSessionPersistenceServiceCreateSession2(
    receiver: Any,
) : FunctionReferenceImpl(
    2,
    receiver,
    AgentSessionPersistenceService::class.java,
    "createSession",
    "createSession(Lcom/github/cyvotia/agent/session/persistence/PersistedAgentSession;Lkotlin/coroutines/Continuation;)Ljava/lang/Object;",
    0,
),
    suspend (PersistedAgentSession) -> Any? {
    /**
     * The receiver is cast on every call, so a receiver of another type fails here with
     * ClassCastException. The result of createSession is discarded and Unit is returned.
     */
    override suspend fun invoke(session: PersistedAgentSession) {
        (receiver as AgentSessionPersistenceService).createSession(session)
    }
}
