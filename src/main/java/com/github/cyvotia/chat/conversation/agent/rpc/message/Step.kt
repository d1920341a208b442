/*
 * Holds one agent step whose status is a plain string that the set methods overwrite and the is
 * methods compare exactly, case-sensitively, with no check on transitions between states.
 */
package com.github.cyvotia.chat.conversation.agent.rpc.message

data class Step(
    val id: String,
    val title: String,
    val description: String? = null,
    var status: String,
    var error: StepError? = null,
) {
    fun isRunning(): Boolean = status == "running"

    fun isCompleted(): Boolean = status == "completed"

    fun isFailed(): Boolean = status == "failed"

    fun isCancelled(): Boolean = status == "cancelled"

    fun isNotRunning(): Boolean = !isRunning()

    fun isNotCompleted(): Boolean = !isCompleted()

    fun isNotFailed(): Boolean = !isFailed()

    fun isNotCancelled(): Boolean = !isCancelled()

    fun setRunning() {
        this.status = "running"
    }

    fun setCompleted() {
        this.status = "completed"
    }

    /**
     * Only setFailed writes error; the other setters leave an earlier error in place.
     */
    fun setFailed(error: StepError) {
        this.status = "failed"
        this.error = error
    }

    fun setCancelled() {
        this.status = "cancelled"
    }
}
