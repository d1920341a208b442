/*
 * Binds deleteSession to one AgentSessionPersistenceService receiver as a suspend function value
 * that takes a session id.
 */
package com.github.cyvotia.agent.session.persistence

import kotlin.jvm.internal.FunctionReferenceImpl

private class MigrationAgentSessionPersistenceServiceDeleteSession2(
    receiver: Any,
) : FunctionReferenceImpl(
    2,
    receiver,
    AgentSessionPersistenceService::class.java,
    "deleteSession",
    "deleteSession(Ljava/lang/String;Lkotlin/coroutines/Continuation;)Ljava/lang/Object;",
    0,
),
    suspend (String) -> Any? {
    /**
     * The receiver cast runs on every call. Whatever deleteSession returns is discarded, so
     * callers only learn of failure through exceptions.
     */
    override suspend fun invoke(sessionId: String) {
        (receiver as AgentSessionPersistenceService).deleteSession(sessionId)
    }
}
