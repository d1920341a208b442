/*
 * Binds deleteTurn to one AgentSessionPersistenceService receiver as a suspend function value that
 * takes a session id and a turn id.
 */
package com.github.cyvotia.agent.session.persistence

import kotlin.jvm.internal.FunctionReferenceImpl

private class MigrationAgentSessionPersistenceServiceDeleteTurn3(
    receiver: Any,
) : FunctionReferenceImpl(
    3,
    receiver,
    AgentSessionPersistenceService::class.java,
    "deleteTurn",
    "deleteTurn(Ljava/lang/String;Ljava/lang/String;Lkotlin/coroutines/Continuation;)Ljava/lang/Object;",
    0,
),
    suspend (String, String) -> Any? {
    /**
     * Arguments keep their order, session id first. Both are plain Strings, so swapping them would
     * still compile but address the wrong record.
     */
    override suspend fun invoke(
        sessionId: String,
        turnId: String,
    ) {
        (receiver as AgentSessionPersistenceService).deleteTurn(sessionId, turnId)
    }
}
