package com.github.cyvotia.chat.message

/**
 * Data class to hold contextual actions for a step.
 */
data class StepContextualAction(
    val stepId: String,
    val stepHeaderText: String,
    val actions: Map<String, () -> Unit>,
)
