package com.github.cyvotia.chat.conversation.agent.rpc.message

import com.github.cyvotia.chat.session.persistence.PersistedStep
import com.github.cyvotia.chat.session.persistence.PersistedStepError
import com.github.cyvotia.chat.session.persistence.PersistedTurnBuilder

/**
 * Updates the persisted turn builder with steps, deduplicating by step ID
 * and converting runtime [Step] objects to [PersistedStep] entities.
 */
class StepUpdater(
    private val turnBuilder: PersistedTurnBuilder,
    private val steps: List<Step>
) {
    fun update() {
        // distinctBy keeps the first step seen for each ID, so later steps with the same ID are
        // dropped, not merged. A step with no error persists a null error.
        turnBuilder.steps(
            steps.distinctBy { it.id }.map { step ->
                PersistedStep(
                    id = step.id,
                    title = step.title,
                    description = step.description,
                    status = step.status,
                    error = step.error?.let { PersistedStepError(it.message) }
                )
            }
        )
    }
}
