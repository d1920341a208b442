/*
 * Gathers the parts of one persisted message and turns them into a PersistedMessage through build.
 * Content either grows chunk by chunk through appendContent or is replaced whole by setContent.
 * Most other fields are overwritten by single-purpose setters, but annotations accumulate across
 * calls. Status starts as OK and can be checked for cancellation before further updates. build
 * reads the current state each time, so calling it again after more appends yields a message with
 * the longer text.
 */
package com.github.cyvotia.chat.session.persistence

data class PersistedMessageBuilder(
    private val user: String,
    private val type: PersistedMessageType,
    private val agent: PersistedAgent?
) {
    /**
     * These body fields sit outside the primary constructor, so the generated equals, hashCode and
     * copy ignore them, and a copy starts with empty content.
     */
    private val contentBuilder: StringBuilder = StringBuilder()

    private var status: PersistedMessageStatus = PersistedMessageStatus.OK
    private var references: Set<PersistedReference> = emptySet()
    /**
     * Starts at 0 rather than null, so a message built without any error still carries code 0.
     */
    private var errorCode: Int? = 0
    private var errorReason: String? = null
    /**
     * annotations() adds into this set instead of replacing it, so repeated calls merge, and equal
     * entries collapse into one.
     */
    private val annotations: MutableSet<PersistedMessageAnnotation> = mutableSetOf()

    private var confirmationRequest: PersistedConfirmationRequest? = null
    private var confirmationResponse: PersistedConfirmationResponse? = null
    private var notifications: Set<PersistedNotification> = emptySet()

    fun hasBeenCancelled(): Boolean = this.status == PersistedMessageStatus.CANCELLED

    fun hasNotBeenCancelled(): Boolean = !hasBeenCancelled()

    fun appendContent(value: String) {
        contentBuilder.append(value)
    }

    /**
     * Clearing first discards earlier chunks: appending "Hel" and "lo" and then calling
     * setContent("Hi") leaves "Hi".
     */
    fun setContent(value: String) {
        contentBuilder.clear()
        contentBuilder.append(value)
    }

    fun errorCode(value: Int) {
        this.errorCode = value
    }

    fun errorReason(value: String) {
        this.errorReason = value
    }

    fun status(value: PersistedMessageStatus) {
        this.status = value
    }

    fun references(value: Set<PersistedReference>) {
        this.references = value
    }

    fun annotations(value: Set<PersistedMessageAnnotation>) {
        this.annotations.addAll(value)
    }

    fun confirmationRequest(value: PersistedConfirmationRequest) {
        this.confirmationRequest = value
    }

    fun confirmationResponse(value: PersistedConfirmationResponse) {
        this.confirmationResponse = value
    }

    fun notifications(value: Set<PersistedNotification>) {
        this.notifications = value
    }

    /**
     * Builds a new message from the current state without resetting the builder, so later calls
     * can still change what a subsequent build returns.
     */
    fun build(): PersistedMessage = PersistedMessage(
        this.user,
        this.type,
        this.status,
        this.contentBuilder.toString(),
        this.references,
        this.annotations,
        this.agent,
        this.confirmationResponse,
        this.confirmationRequest,
        this.notifications,
        this.errorCode,
        errorReason = this.errorReason
    )
}
