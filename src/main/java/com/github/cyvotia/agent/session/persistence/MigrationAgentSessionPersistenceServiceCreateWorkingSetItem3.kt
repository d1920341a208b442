/*
 * Binds createWorkingSetItem to one AgentSessionPersistenceService receiver as a suspend function
 * value with two arguments.
 */
package com.github.cyvotia.agent.session.persistence

import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Arity 3 matches the three JVM parameters in the descriptor: sessionId, item and the trailing
 * Continuation.
 */
private class MigrationAgentSessionPersistenceServiceCreateWorkingSetItem3(
    receiver: Any,
) : FunctionReferenceImpl(
    3,
    receiver,
    AgentSessionPersistenceService::class.java,
    "createWorkingSetItem",
    "createWorkingSetItem(Ljava/lang/String;Lcom/github/cyvotia/agent/session/persistence/PersistedAgentWorkingSetItem;Lkotlin/coroutines/Continuation;)Ljava/lang/Object;",
    0,
),
    suspend (String, PersistedAgentWorkingSetItem) -> Any? {
    /**
     * Forwards both arguments in order and returns Unit, discarding the service's result.
     */
    override suspend fun invoke(
        sessionId: String,
        item: PersistedAgentWorkingSetItem,
    ) {
        (receiver as AgentSessionPersistenceService).createWorkingSetItem(sessionId, item)
    }
}
