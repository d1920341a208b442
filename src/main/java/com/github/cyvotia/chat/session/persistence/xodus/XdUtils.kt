/*
 * Maps chat-session data between the persistence-layer Persisted* model and the Xodus-DNQ Xd*
 * entities, in both directions, and wraps DNQ transactions in the tx helper. Writing starts at
 * toXdChatSession, which calls the smaller to-Xd builders for the client, turns, steps, messages,
 * references, annotations and other nested parts. Reading starts at toPersistedChatSession and
 * follows the same tree back. Instants are stored as epoch milliseconds and converted back with
 * Long.toInstant. Blank message content is stored as the EMPTY_STRING sentinel and turned back
 * into "" on read. Each to-Xd builder calls new, so it creates a fresh entity and needs a running
 * transaction, such as one from tx.
 */
package com.github.cyvotia.chat.session.persistence.xodus

import com.github.cyvotia.chat.conversation.agent.rpc.command.ModelInformation
import com.github.cyvotia.chat.session.persistence.Client
import com.github.cyvotia.chat.session.persistence.PersistedAgent
import com.github.cyvotia.chat.session.persistence.PersistedChatSession
import com.github.cyvotia.chat.session.persistence.PersistedChatSessionName
import com.github.cyvotia.chat.session.persistence.PersistedChatSessionNameSource
import com.github.cyvotia.chat.session.persistence.PersistedConfirmationRequest
import com.github.cyvotia.chat.session.persistence.PersistedConfirmationResponse
import com.github.cyvotia.chat.session.persistence.PersistedFileReference
import com.github.cyvotia.chat.session.persistence.PersistedFileReferencePosition
import com.github.cyvotia.chat.session.persistence.PersistedFileReferenceRange
import com.github.cyvotia.chat.session.persistence.PersistedMessage
import com.github.cyvotia.chat.session.persistence.PersistedMessageAnnotation
import com.github.cyvotia.chat.session.persistence.PersistedMessageAnnotationCitations
import com.github.cyvotia.chat.session.persistence.PersistedMessageAnnotationDetails
import com.github.cyvotia.chat.session.persistence.PersistedMessageStatus
import com.github.cyvotia.chat.session.persistence.PersistedMessageType
import com.github.cyvotia.chat.session.persistence.PersistedNotification
import com.github.cyvotia.chat.session.persistence.PersistedReference
import com.github.cyvotia.chat.session.persistence.PersistedStep
import com.github.cyvotia.chat.session.persistence.PersistedStepError
import com.github.cyvotia.chat.session.persistence.PersistedTurn
import com.github.cyvotia.chat.session.persistence.PersistedWebSearchReference
import com.github.cyvotia.chat.session.persistence.xodus.entity.XdAgent
import com.github.cyvotia.chat.session.persistence.xodus.entity.XdAnnotation
import com.github.cyvotia.chat.session.persistence.xodus.entity.XdAnnotationCitations
import com.github.cyvotia.chat.session.persistence.xodus.entity.XdAnnotationDetails
import com.github.cyvotia.chat.session.persistence.xodus.entity.XdChatSession
import com.github.cyvotia.chat.session.persistence.xodus.entity.XdClient
import com.github.cyvotia.chat.session.persistence.xodus.entity.XdConfirmationRequest
import com.github.cyvotia.chat.session.persistence.xodus.entity.XdConfirmationResponse
import com.github.cyvotia.chat.session.persistence.xodus.entity.XdFileReference
import com.github.cyvotia.chat.session.persistence.xodus.entity.XdFileReferenceRange
import com.github.cyvotia.chat.session.persistence.xodus.entity.XdMessage
import com.github.cyvotia.chat.session.persistence.xodus.entity.XdModelInformation
import com.github.cyvotia.chat.session.persistence.xodus.entity.XdNotification
import com.github.cyvotia.chat.session.persistence.xodus.entity.XdReference
import com.github.cyvotia.chat.session.persistence.xodus.entity.XdStep
import com.github.cyvotia.chat.session.persistence.xodus.entity.XdStepError
import com.github.cyvotia.chat.session.persistence.xodus.entity.XdTurn
import com.github.cyvotia.chat.session.persistence.xodus.entity.XdWebSearchReference

import jetbrains.exodus.database.TransientEntityStore
import jetbrains.exodus.database.TransientStoreSession
import jetbrains.exodus.entitystore.QueryCancellingPolicy

import kotlinx.datetime.Instant
import kotlinx.dnq.query.sortedBy
import kotlinx.dnq.query.toList
import kotlinx.dnq.query.toSet
import kotlinx.dnq.store.container.ThreadLocalStoreContainer

/**
 * Runs block inside a DNQ transaction kept on the current thread and returns whatever block
 * returns. By default the transaction is writable, has no query-cancelling policy and is not
 * forced to be new.
 */
fun <T> TransientEntityStore.tx(
    readonly: Boolean = false,
    queryCancellingPolicy: QueryCancellingPolicy? = null,
    isNew: Boolean = false,
    block: TransientStoreSession.() -> T
) = ThreadLocalStoreContainer.transactional(this, readonly, queryCancellingPolicy, isNew, block)

/**
 * Always creates a new session entity and never updates a stored one, so running this twice for
 * the same session stores two copies. The name is split into its value and the string form of its
 * source, and each Instant is stored as epoch milliseconds. Each turn, together with its nested
 * messages and steps, also becomes a new entity.
 */
fun PersistedChatSession.toXdChatSession() = XdChatSession.new {
    this.id = this@toXdChatSession.id
    this.name = this@toXdChatSession.name.value
    this.nameSource = this@toXdChatSession.name.source.value
    this.projectName = this@toXdChatSession.projectName
    this.user = this@toXdChatSession.user
    this.createdAt = this@toXdChatSession.createdAt.toEpochMilliseconds()
    this.activeAt = this@toXdChatSession.activeAt.toEpochMilliseconds()
    this.modifiedAt = this@toXdChatSession.modifiedAt.toEpochMilliseconds()
    this.client = this@toXdChatSession.client.toXdClient()
    this.input = this@toXdChatSession.input
    this@toXdChatSession.turns.forEach { this.turns.add(it.toXdTurn()) }
}

/**
 * Copies the three editor fields into a new client entity.
 */
fun Client.toXdClient() = XdClient.new {
    this.editorName = this@toXdClient.editorName
    this.editorVersion = this@toXdClient.editorVersion
    this.editorPluginVersion = this@toXdClient.editorPluginVersion
}

/**
 * Both messages are converted with the blank-content flag set, so blank content is stored as the
 * sentinel. A missing response is stored as an empty XdMessage rather than null, and the rating is
 * widened to Long. deletedAt is not written here.
 */
fun PersistedTurn.toXdTurn() = XdTurn.new {
    this.id = this@toXdTurn.id
    this.sessionId = this@toXdTurn.sessionId
    this.createdAt = this@toXdTurn.createdAt.toEpochMilliseconds()
    this.request = this@toXdTurn.request.toXdMessage(true)
    this.response = this@toXdTurn.response?.toXdMessage(true) ?: XdMessage.new()
    this.rating = this@toXdTurn.rating.toLong()
    this@toXdTurn.steps.forEach { this.steps.add(it.toXdStep()) }
}

/**
 * A step error is converted only when present; otherwise the link is left null.
 */
fun PersistedStep.toXdStep() = XdStep.new {
    this.id = this@toXdStep.id
    this.title = this@toXdStep.title
    this.description = this@toXdStep.description
    this.status = this@toXdStep.status
    this.error = this@toXdStep.error?.toXdStepError()
}

fun PersistedStepError.toXdStepError() = XdStepError.new {
    this.message = this@toXdStepError.message
}

/**
 * When setContentToEmptyStringIfBlank is true, blank content is replaced by EMPTY_STRING. For
 * example, "   " is stored as "<empty>", and toPersistedMessage later reads it back as "". Type
 * and status are stored through their str form, and a null errorCode is stored as 0.
 */
fun PersistedMessage.toXdMessage(setContentToEmptyStringIfBlank: Boolean = false) = XdMessage.new {
    this.user = this@toXdMessage.user
    this.type = this@toXdMessage.type.str
    this.content = if (setContentToEmptyStringIfBlank) this@toXdMessage.content.ifBlank { EMPTY_STRING } else this@toXdMessage.content
    this.status = this@toXdMessage.status.str

    this@toXdMessage.references.forEach { this.references.add(it.toXdReference()) }
    this@toXdMessage.annotations.forEach { this.annotations.add(it.toXdAnnotation()) }
    this.agent = this@toXdMessage.agent?.toXdAgent()
    this.confirmationResponse = this@toXdMessage.confirmationResponse?.toXdConfirmationResponse()
    this.confirmationRequest = this@toXdMessage.confirmationRequest?.toXdConfirmationRequest()
    this@toXdMessage.notifications.forEach { this.notifications.add(it.toXdNotification()) }
    this.errorCode = this@toXdMessage.errorCode ?: 0
}

/**
 * Kotlin requires a when expression to be exhaustive, so these two branches cover every reference
 * subtype. Any new subtype needs a branch here and in toPersistedReference.
 */
fun PersistedReference.toXdReference() = when (this) {
    is PersistedFileReference -> this.toXdFileReference()
    is PersistedWebSearchReference -> this.toXdWebSearchReference()
}

fun PersistedFileReference.toXdFileReference() = XdFileReference.new {
    this.uri = this@toXdFileReference.uri
    this.range = this@toXdFileReference.range?.toXdFileReferenceRange()
}

/**
 * Flattens the start and end positions into four separate line and character fields.
 */
fun PersistedFileReferenceRange.toXdFileReferenceRange() = XdFileReferenceRange.new {
    this.startLine = this@toXdFileReferenceRange.start.line
    this.startCharacter = this@toXdFileReferenceRange.start.character
    this.endLine = this@toXdFileReferenceRange.end.line
    this.endCharacter = this@toXdFileReferenceRange.end.character
}

fun PersistedWebSearchReference.toXdWebSearchReference() = XdWebSearchReference.new {
    this.url = this@toXdWebSearchReference.url
}

/**
 * Unlike most optional links here, details and citations are assigned only when present. When they
 * are absent, the properties are not touched at all.
 */
fun PersistedMessageAnnotation.toXdAnnotation() = XdAnnotation.new {
    this.type = this@toXdAnnotation.type
    this.id = this@toXdAnnotation.id
    this.startOffset = this@toXdAnnotation.startOffset
    this.stopOffset = this@toXdAnnotation.stopOffset
    this@toXdAnnotation.details?.let { this.details = it.toXdAnnotationDetails() }
    this@toXdAnnotation.citations?.let { this.citations = it.toXdAnnotationCitations() }
}

fun PersistedMessageAnnotationDetails.toXdAnnotationDetails() = XdAnnotationDetails.new {
    this.type = this@toXdAnnotationDetails.type
    this.description = this@toXdAnnotationDetails.description
    this.uiType = this@toXdAnnotationDetails.uiType
    this.uiDescription = this@toXdAnnotationDetails.uiDescription
}

/**
 * ipType is stored in the entity property named ip_type.
 */
fun PersistedMessageAnnotationCitations.toXdAnnotationCitations() = XdAnnotationCitations.new {
    this.ip_type = this@toXdAnnotationCitations.ipType
    this.url = this@toXdAnnotationCitations.url
    this.license = this@toXdAnnotationCitations.license
    this.snippet = this@toXdAnnotationCitations.snippet
}

fun PersistedAgent.toXdAgent() = XdAgent.new {
    this.slug = this@toXdAgent.slug
    this.name = this@toXdAgent.name
    this.description = this@toXdAgent.description
    this.avatarUrl = this@toXdAgent.avatarUrl
}

fun PersistedConfirmationRequest.toXdConfirmationRequest() = XdConfirmationRequest.new {
    this.agentSlug = this@toXdConfirmationRequest.agentSlug
    this.type = this@toXdConfirmationRequest.type
    this.title = this@toXdConfirmationRequest.title
    this.message = this@toXdConfirmationRequest.message
    this.confirmation = this@toXdConfirmationRequest.confirmation
}

fun PersistedConfirmationResponse.toXdConfirmationResponse() = XdConfirmationResponse.new {
    this.agentSlug = this@toXdConfirmationResponse.agentSlug
    this.state = this@toXdConfirmationResponse.state
    this.confirmation = this@toXdConfirmationResponse.confirmation
}

fun PersistedNotification.toXdNotification() = XdNotification.new {
    this.severity = this@toXdNotification.severity
    this.message = this@toXdNotification.message
}

fun ModelInformation.toXdModelInformation() = XdModelInformation.new {
    this.modelName = this@toXdModelInformation.modelName
    this.modelProviderName = this@toXdModelInformation.modelProviderName
    this.modelBillingMultiplier = this@toXdModelInformation.modelBillingMultiplier
}

/**
 * An unrecognised or missing name-source string falls back to COPILOT. Turns are sorted by
 * createdAt in ascending order before mapping, so they come back in creation order whatever order
 * the link holds them in.
 */
fun XdChatSession.toPersistedChatSession() = PersistedChatSession(
    id = this.id,
    name = PersistedChatSessionName(
        value = this.name,
        source = PersistedChatSessionNameSource.fromString(this.nameSource)
            ?: PersistedChatSessionNameSource.COPILOT
    ),
    projectName = this.projectName,
    user = this.user,
    createdAt = this.createdAt.toInstant(),
    activeAt = this.activeAt.toInstant(),
    modifiedAt = this.modifiedAt.toInstant(),
    client = this.client.toClient(),
    turns = this.turns.sortedBy(XdTurn::createdAt).toList().map { it.toPersistedTurn() },
    input = this.input
)

/**
 * Each field is passed as a lambda that reads the entity property, instead of as a copied value.
 */
fun XdClient.toClient() = Client(
    editorName = { this.editorName },
    editorVersion = { this.editorVersion },
    editorPluginVersion = { this.editorPluginVersion }
)

/**
 * The request falls back to QUERY and the response to RESPONSE when the stored type string is not
 * recognised. Steps keep the order the link yields, with no sorting, and the stored rating is
 * narrowed back to Int.
 */
fun XdTurn.toPersistedTurn() = PersistedTurn(
    id = this.id,
    sessionId = this.sessionId,
    createdAt = this.createdAt.toInstant(),
    deletedAt = this.deletedAt?.toInstant(),
    steps = this.steps.toList().map { it.toPersistedStep() },
    request = this.request.toPersistedMessage(PersistedMessageType.QUERY),
    response = this.response.toPersistedMessage(PersistedMessageType.RESPONSE),
    rating = this.rating.toInt()
)

fun XdStep.toPersistedStep() = PersistedStep(
    id = this.id,
    title = this.title,
    description = this.description,
    status = this.status,
    error = this.error?.toPersistedStepError()
)

/**
 * A null stored message becomes "".
 */
fun XdStepError.toPersistedStepError() = PersistedStepError(
    message = this.message ?: ""
)

/**
 * An unrecognised status falls back to OK, and an unrecognised type falls back to defaultType.
 * Content equal to the sentinel becomes "". References, annotations and notifications are mapped
 * into sets, so any two that are equal after mapping collapse into one. A stored errorCode of 0 is
 * returned as 0, not as null.
 */
fun XdMessage.toPersistedMessage(defaultType: PersistedMessageType) = PersistedMessage(
    user = this.user,
    type = PersistedMessageType.fromString(this.type) ?: defaultType,
    status = PersistedMessageStatus.fromString(this.status) ?: PersistedMessageStatus.OK,
    content = if (this.content == EMPTY_STRING) "" else this.content,
    references = this.references.toSet().map { it.toPersistedReference() }.toSet(),
    annotations = this.annotations.toSet().map { it.toPersistedMessageAnnotation() }.toSet(),
    agent = this.agent?.toPersistedAgent(),
    confirmationResponse = this.confirmationResponse?.toPersistedConfirmationResponse(),
    confirmationRequest = this.confirmationRequest?.toPersistedConfirmationRequest(),
    notifications = this.notifications.toSet().map { it.toPersistedNotification() }.toSet(),
    errorCode = this.errorCode
)

/**
 * Reverse of toXdReference; the branches must match the entity subtypes that can sit in the
 * references link.
 */
fun XdReference.toPersistedReference() = when (this) {
    is XdFileReference -> this.toPersistedFileReference()
    is XdWebSearchReference -> this.toPersistedWebSearchReference()
}

fun XdFileReference.toPersistedFileReference() = PersistedFileReference(
    uri = this.uri,
    range = this.range?.toPersistedFileReferenceRange()
)

/**
 * Rebuilds the two positions from the four flat fields written by toXdFileReferenceRange.
 */
fun XdFileReferenceRange.toPersistedFileReferenceRange() = PersistedFileReferenceRange(
    start = PersistedFileReferencePosition(
        line = this.startLine,
        character = this.startCharacter
    ),
    end = PersistedFileReferencePosition(
        line = this.endLine,
        character = this.endCharacter
    )
)

fun XdWebSearchReference.toPersistedWebSearchReference() = PersistedWebSearchReference(
    url = this.url
)

fun XdAnnotation.toPersistedMessageAnnotation() = PersistedMessageAnnotation(
    type = this.type,
    id = this.id,
    startOffset = this.startOffset,
    stopOffset = this.stopOffset,
    details = this.details?.toPersistedMessageAnnotationDetails(),
    citations = this.citations?.toPersistedMessageAnnotationCitations()
)

fun XdAnnotationDetails.toPersistedMessageAnnotationDetails() = PersistedMessageAnnotationDetails(
    type = this.type,
    description = this.description,
    uiType = this.uiType,
    uiDescription = this.uiDescription
)

/**
 * Reads ipType back from the ip_type property.
 */
fun XdAnnotationCitations.toPersistedMessageAnnotationCitations() = PersistedMessageAnnotationCitations(
    ipType = this.ip_type,
    url = this.url,
    license = this.license,
    snippet = this.snippet
)

fun XdAgent.toPersistedAgent() = PersistedAgent(
    slug = this.slug,
    name = this.name,
    description = this.description,
    avatarUrl = this.avatarUrl
)

fun XdConfirmationRequest.toPersistedConfirmationRequest() = PersistedConfirmationRequest(
    agentSlug = this.agentSlug,
    type = this.type,
    title = this.title,
    message = this.message,
    confirmation = this.confirmation
)

fun XdConfirmationResponse.toPersistedConfirmationResponse() = PersistedConfirmationResponse(
    agentSlug = this.agentSlug,
    state = this.state,
    confirmation = this.confirmation
)

fun XdNotification.toPersistedNotification() = PersistedNotification(
    severity = this.severity,
    message = this.message
)

/**
 * Reverse of toXdModelInformation; the three fields are copied unchanged.
 */
fun XdModelInformation.toModelInformation() = ModelInformation(
    modelName = this.modelName,
    modelProviderName = this.modelProviderName,
    modelBillingMultiplier = this.modelBillingMultiplier
)

/**
 * Reverse of toEpochMilliseconds. Anything finer than a millisecond is lost on a round trip, so an
 * Instant 1.5 ms past a second comes back 1 ms past it.
 */
fun Long.toInstant() = Instant.fromEpochMilliseconds(this)

/**
 * Sentinel stored in place of blank content by toXdMessage and turned back into "" by
 * toPersistedMessage. Real content equal to this text would also read back as "".
 */
private const val EMPTY_STRING = "<empty>"
