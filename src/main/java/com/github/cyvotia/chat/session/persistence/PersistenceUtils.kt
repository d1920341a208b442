/*
 * Converts chat sessions between their in-memory model and their persisted model, in both
 * directions. On save, a session's messages are fed in order to a TurnsBuilder keyed by the
 * session id. References, annotations and notifications are collapsed into sets, and confirmation
 * payloads are turned into JSON strings with Gson. On load, the turns are flattened back into
 * messages in list order: each request message is followed by its response, if it has one, and the
 * input history is rebuilt from the request texts. Most enum mappings are exhaustive `when`
 * expressions with no `else`, so adding a constant on either side breaks the build until a branch
 * is written here.
 */
package com.github.cyvotia.chat.session.persistence

import com.github.cyvotia.chat.agent.RemoteAgent
import com.github.cyvotia.chat.conversation.agent.rpc.ChatAnnotation
import com.github.cyvotia.chat.conversation.agent.rpc.ChatAnnotationCitations
import com.github.cyvotia.chat.conversation.agent.rpc.ChatAnnotationDetails
import com.github.cyvotia.chat.conversation.agent.rpc.ChatNotification
import com.github.cyvotia.chat.conversation.agent.rpc.ConfirmationRequest
import com.github.cyvotia.chat.conversation.agent.rpc.ConfirmationResponse
import com.github.cyvotia.chat.conversation.agent.rpc.message.Step
import com.github.cyvotia.chat.conversation.agent.rpc.message.StepError
import com.github.cyvotia.chat.message.ChatMessage
import com.github.cyvotia.chat.message.ChatMessageRating
import com.github.cyvotia.chat.message.ChatMessageStatus
import com.github.cyvotia.chat.message.ChatMessageType
import com.github.cyvotia.chat.message.references.ChatReference
import com.github.cyvotia.chat.message.references.DirectoryChatReference
import com.github.cyvotia.chat.message.references.FileChatReference
import com.github.cyvotia.chat.message.references.FileChatReferencePosition
import com.github.cyvotia.chat.message.references.FileChatReferenceRange
import com.github.cyvotia.chat.message.references.McpToolChatReference
import com.github.cyvotia.chat.message.references.WebSearchChatReference
import com.github.cyvotia.chat.session.ChatSession
import com.github.cyvotia.chat.session.ChatSessionName
import com.github.cyvotia.chat.session.ChatSessionNameSource
import com.github.cyvotia.chat.session.InputHistory
import com.github.cyvotia.chat.user.GitHubUser
import com.github.cyvotia.chat.user.Users
import com.google.gson.Gson
import com.intellij.openapi.project.Project
import kotlinx.datetime.Instant
import java.util.Optional

/**
 * Returns true only for ASCENDING; every other SortOrder value counts as not ascending.
 */
fun SortOrder.isAscending(): Boolean = this == SortOrder.ASCENDING

/** Chat session serialization extensions */
fun ChatSession.toPersistedChatSession(projectName: String, client: Client): PersistedChatSession =
    PersistedChatSession(
        id = id,
        name = name.toPersistedChatSessionName(),
        projectName = projectName,
        user = user.name,
        createdAt = createdAt,
        activeAt = activeAt,
        modifiedAt = modifiedAt,
        client = client,
        input = input,
        turns = messages.toPersistedTurns(id),
    )

/**
 * Only the value and its source are carried over, and the source goes through the exhaustive enum
 * mapping below.
 */
fun ChatSessionName.toPersistedChatSessionName(): PersistedChatSessionName = PersistedChatSessionName(
    value = value,
    source = source.toPersistedChatSessionNameSource(),
)

/**
 * With no `else` branch, a new ChatSessionNameSource constant causes a compile error here instead
 * of being saved as some default.
 */
fun ChatSessionNameSource.toPersistedChatSessionNameSource(): PersistedChatSessionNameSource = when (this) {
    ChatSessionNameSource.USER -> PersistedChatSessionNameSource.USER
    ChatSessionNameSource.COPILOT -> PersistedChatSessionNameSource.COPILOT
}

/** Turn serialization extensions */
fun List<ChatMessage>.toPersistedTurns(sessionId: String): List<PersistedTurn> {
    // One builder collects every turn of this session, so the session id given here is the one the
    // built turns are tied to.
    val builder = TurnsBuilder(sessionId)
    // Messages are passed in their list order, so a query must come before its response for the
    // builder to see them in that order.
    forEach { message ->
        when (message.type) {
            // Query messages are handed to the builder as the request part of a turn.
            ChatMessageType.QUERY -> builder.addRequest(message)
            // Response messages are handed to the builder as the response part of a turn.
            ChatMessageType.RESPONSE -> builder.addResponse(message)
            else -> Unit
        }
    }
    // The result holds only what addRequest and addResponse received, because every other message
    // type is skipped by the `else` branch above.
    return builder.build()
}

/** Message serialization extensions */
fun ChatMessage.toPersistedMessage(): PersistedMessage = PersistedMessage(
    user = user?.name ?: "",
    type = type.toPersistedMessageType(),
    status = status.toPersistedMessageStatus(),
    content = content,
    references = references.toPersistedReferences(),
    annotations = annotations.toPersistedMessageAnnotations(),
    agent = agent?.toPersistedAgent(),
    confirmationResponse = confirmationResponse?.toPersistedConfirmationResponse(),
    confirmationRequest = confirmationRequest?.toPersistedConfirmationRequest(),
    notifications = notifications.toPersistedNotifications(),
    errorCode = errorCode ?: 0,
    errorReason = errorReason,
)

/**
 * The mapping is one to one, and the three constants here are the whole of ChatMessageType,
 * because the `when` compiles without `else`.
 */
fun ChatMessageType.toPersistedMessageType(): PersistedMessageType = when (this) {
    ChatMessageType.QUERY -> PersistedMessageType.QUERY
    ChatMessageType.RESPONSE -> PersistedMessageType.RESPONSE
    ChatMessageType.WELCOME -> PersistedMessageType.WELCOME
}

/**
 * The four statuses map one to one, so a status survives a save and load unchanged.
 */
fun ChatMessageStatus.toPersistedMessageStatus(): PersistedMessageStatus = when (this) {
    ChatMessageStatus.OK -> PersistedMessageStatus.OK
    ChatMessageStatus.ERROR -> PersistedMessageStatus.ERROR
    ChatMessageStatus.FILTERED -> PersistedMessageStatus.FILTERED
    ChatMessageStatus.CANCELLED -> PersistedMessageStatus.CANCELLED
}

/** Reference serialization extensions */
fun List<ChatReference>.toPersistedReferences(): Set<PersistedReference> =
    mapNotNull { it.toPersistedReference() }.toSet()

/**
 * Directory and MCP tool references return null, and toPersistedReferences drops them through
 * mapNotNull, so a reloaded message holds only file and web search references. The missing `else`
 * means ChatReference subtypes are checked at compile time.
 */
fun ChatReference.toPersistedReference(): PersistedReference? = when (this) {
    is FileChatReference -> toPersistedFileReference()
    is WebSearchChatReference -> toPersistedWebSearchReference()
    is DirectoryChatReference -> null // Directory references are not persisted
    is McpToolChatReference -> null // MCP tool references are not persisted
}

/**
 * A reference without a range keeps a null range, so a whole-file reference stays whole-file after
 * reload.
 */
fun FileChatReference.toPersistedFileReference(): PersistedFileReference = PersistedFileReference(
    uri = uri,
    range = range?.toPersistedFileReferenceRange(),
)

/**
 * Start and end are converted on their own; their order and validity are copied as given, not
 * checked.
 */
fun FileChatReferenceRange.toPersistedFileReferenceRange(): PersistedFileReferenceRange = PersistedFileReferenceRange(
    start = start.toPersistedFileReferencePosition(),
    end = end.toPersistedFileReferencePosition(),
)

/**
 * Line and character are copied unchanged, in whatever numbering the in-memory position uses.
 */
fun FileChatReferencePosition.toPersistedFileReferencePosition(): PersistedFileReferencePosition =
    PersistedFileReferencePosition(
        line = line,
        character = character,
    )

/**
 * Only the URL is stored for a web search reference.
 */
fun WebSearchChatReference.toPersistedWebSearchReference(): PersistedWebSearchReference =
    PersistedWebSearchReference(url = url)

/** Annotation serialization extensions */
fun List<ChatAnnotation>.toPersistedMessageAnnotations(
    startOffset: Int? = null,
    stopOffset: Int? = null,
): Set<PersistedMessageAnnotation> = map { annotation ->
    val resolvedStart = startOffset ?: annotation.startOffset
    // Each explicit offset overrides the matching offset of every annotation, one at a time. For
    // example, startOffset = 10 with stopOffset = null gives every annotation start 10 and keeps
    // its own stop.
    val resolvedStop = stopOffset ?: annotation.stopOffset
    // The results go into a set, so two annotations that become equal after the offsets are
    // overridden are saved as one.
    annotation.toPersistedMessageAnnotation(resolvedStart, resolvedStop)
}.toSet()

/**
 * The default parameters reuse the annotation's own offsets. An empty citations object is treated
 * like a missing one and saved as null, so on load it comes back as null, not empty.
 */
fun ChatAnnotation.toPersistedMessageAnnotation(
    startOffset: Int = this.startOffset,
    stopOffset: Int = this.stopOffset,
): PersistedMessageAnnotation = PersistedMessageAnnotation(
    type = type,
    id = id,
    startOffset = startOffset,
    stopOffset = stopOffset,
    details = details?.toPersistedMessageAnnotationDetails(),
    citations = citations.takeUnless { it.isNullOrEmpty() }
        ?.toPersistedMessageAnnotationCitations(),
)

/**
 * True for a null receiver without calling anything on it; otherwise the result of the citations
 * object's own isEmpty.
 */
fun ChatAnnotationCitations?.isNullOrEmpty(): Boolean = this == null || isEmpty()

/**
 * All four detail fields are copied as they are, with no mapping.
 */
fun ChatAnnotationDetails.toPersistedMessageAnnotationDetails(): PersistedMessageAnnotationDetails =
    PersistedMessageAnnotationDetails(
        type = type,
        description = description,
        uiType = uiType,
        uiDescription = uiDescription,
    )

/**
 * All four citation fields are copied as they are.
 */
fun ChatAnnotationCitations.toPersistedMessageAnnotationCitations(): PersistedMessageAnnotationCitations =
    PersistedMessageAnnotationCitations(
        ipType = ipType,
        url = url,
        license = license,
        snippet = snippet,
    )

/** Confirmation and notification serialization extensions */
fun ConfirmationResponse.toPersistedConfirmationResponse(): PersistedConfirmationResponse =
    PersistedConfirmationResponse(
        agentSlug = agentSlug,
        state = state,
        confirmation = Gson().toJson(confirmation),
    )

/**
 * The confirmation payload is stored as a JSON string made by a new Gson instance. When
 * toConfirmationRequest reads it back into a Map, Gson turns untyped numbers into Double, so
 * {"count": 1} comes back with count 1.0.
 */
fun ConfirmationRequest.toPersistedConfirmationRequest(): PersistedConfirmationRequest =
    PersistedConfirmationRequest(
        agentSlug = agentSlug,
        type = type,
        title = title,
        message = message,
        confirmation = Gson().toJson(confirmation),
    )

/**
 * Collecting into a set merges notifications that are equal by their equals, so a repeated
 * notification is stored once.
 */
fun List<ChatNotification>.toPersistedNotifications(): Set<PersistedNotification> =
    map { it.toPersistedNotification() }.toSet()

/**
 * Only severity and message are kept for each notification.
 */
fun ChatNotification.toPersistedNotification(): PersistedNotification =
    PersistedNotification(
        severity = severity,
        message = message,
    )

/** Agent serialization extensions */
fun RemoteAgent.toPersistedAgent(): PersistedAgent = PersistedAgent(
    slug = slug,
    name = name,
    description = description,
    avatarUrl = avatarUrl,
)

/** Session object conversion utilities */

/**
 * Builds a ChatSession object from a PersistedChatSession and project
 */
fun PersistedChatSession.toChatSession(project: Project, user: GitHubUser): ChatSession {
    // The constructor gets the input history, rebuilt from the request text of each turn, but gets
    // no messages.
    val session = ChatSession(
        project = Optional.of(project),
        id = this.id,
        user = user,
        createdAt = this.createdAt,
        activeAt = this.activeAt,
        modifiedAt = this.modifiedAt,
        name = this.name.toChatSessionName(),
        history = this.turns.toHistory(),
        input = this.input,
    )

    // Add messages from turns
    session.messages.addAll(this.turns.toChatMessages(user))

    // The messages are added after construction, in turn order, so a request always comes before
    // its response.
    return session
}

/**
 * Converts PersistedChatSessionName to ChatSessionName
 */
fun PersistedChatSessionName.toChatSessionName(): ChatSessionName = ChatSessionName(
    value = this.value,
    source = this.source.toChatSessionNameSource(),
)

/**
 * Converts PersistedChatSessionNameSource to ChatSessionNameSource
 */
fun PersistedChatSessionNameSource.toChatSessionNameSource(): ChatSessionNameSource = when (this) {
    // This is the inverse of toPersistedChatSessionNameSource, so a name's source round-trips
    // unchanged.
    PersistedChatSessionNameSource.USER -> ChatSessionNameSource.USER
    PersistedChatSessionNameSource.COPILOT -> ChatSessionNameSource.COPILOT
}

/**
 * Converts a list of PersistedTurn to an InputHistory
 */
fun List<PersistedTurn>.toHistory(): InputHistory = InputHistory(map { it.request.content })

/**
 * Converts a list of PersistedTurn objects to a list of ChatMessage objects
 */
fun List<PersistedTurn>.toChatMessages(
    user: GitHubUser,
    copilotUser: GitHubUser = Users.copilotUser,
): MutableList<ChatMessage> = fold(mutableListOf()) { acc, turn ->
    // Create request message
    acc.add(turn.request.toChatMessage(user, turn.id, turn.createdAt, turn.deletedAt))
    // Create response message if available
    turn.response?.let { response ->
        acc.add(
            response.toChatMessage(
                user = copilotUser,
                turnId = turn.id,
                createdAt = turn.createdAt,
                deletedAt = turn.deletedAt,
                rating = turn.rating,
                steps = turn.steps,
            ),
        )
    }
    // Each turn adds its request, then its response if there is one. Three turns with one missing
    // response give five messages. Both messages share the turn's id, createdAt and deletedAt, but
    // rating and steps go only to the response. The request keeps rating 0 and no steps.
    acc
}

/*
 * Converts a PersistedMessage to a ChatMessage
 */
fun PersistedMessage.toChatMessage(
    user: GitHubUser,
    turnId: String?,
    createdAt: Instant,
    deletedAt: Instant?,
    rating: Int = 0,
    steps: List<PersistedStep> = emptyList(),
): ChatMessage = ChatMessage(
    type = type.toChatMessageType(),
    user = user,
    content = content,
    createdAt = createdAt,
    deletedAt = deletedAt,
    references = references.toChatReferences(),
    annotations = annotations.toChatAnnotations(),
    steps = steps
        .map(PersistedStep::toChatStep)
        .associateBy(Step::id)
        .toMutableMap(),
    turnId = turnId,
    status = status.toChatMessageStatus(),
    rating = ChatMessageRating.fromValue(rating),
    agent = agent?.toRemoteAgent(),
    confirmationRequest = confirmationRequest?.toConfirmationRequest(),
    confirmationResponse = confirmationResponse?.toConfirmationResponse(),
    notifications = notifications.toChatNotifications(),
    errorCode = errorCode ?: 0,
)

/**
 * In toChatMessage, steps are keyed by id through associateBy, so if two persisted steps share an
 * id, only the later one in the list is kept.
 */
fun PersistedStep.toChatStep(): Step = Step(
    id = id,
    title = title,
    description = description,
    status = status,
    error = error?.toChatStepError(),
)

/**
 * The step error carries only its message.
 */
fun PersistedStepError.toChatStepError(): StepError = StepError(message = message)

/** Message related extensions */
/**
 * Converts PersistedMessageType to ChatMessageType
 */
fun PersistedMessageType.toChatMessageType(): ChatMessageType = when (this) {
    // WELCOME is handled here as well, even though toPersistedTurns never passes welcome messages
    // to the builder.
    PersistedMessageType.WELCOME -> ChatMessageType.WELCOME
    PersistedMessageType.QUERY -> ChatMessageType.QUERY
    PersistedMessageType.RESPONSE -> ChatMessageType.RESPONSE
}

/**
 * Converts PersistedMessageStatus to ChatMessageStatus
 */
fun PersistedMessageStatus.toChatMessageStatus(): ChatMessageStatus = when (this) {
    // This is the exact inverse of toPersistedMessageStatus.
    PersistedMessageStatus.OK -> ChatMessageStatus.OK
    PersistedMessageStatus.ERROR -> ChatMessageStatus.ERROR
    PersistedMessageStatus.FILTERED -> ChatMessageStatus.FILTERED
    PersistedMessageStatus.CANCELLED -> ChatMessageStatus.CANCELLED
}

/**
 * Converts a set of PersistedReference to a list of ChatReference objects
 */
fun Set<PersistedReference>.toChatReferences(): List<ChatReference> = map { it.toChatReference() }

/**
 * Converts a PersistedReference to a ChatReference
 */
fun PersistedReference.toChatReference(): ChatReference = when (this) {
    is PersistedFileReference -> this.toFileChatReference()
    is PersistedWebSearchReference -> this.toWebSearchChatReference()
}

/**
 * Converts a PersistedFileReference to a FileChatReference
 */
fun PersistedFileReference.toFileChatReference(): FileChatReference = FileChatReference(
    uri = this.uri,
    range = this.range?.toFileChatReferenceRange(),
)

/**
 * Converts a PersistedFileReferenceRange to a FileChatReferenceRange
 */
fun PersistedFileReferenceRange.toFileChatReferenceRange(): FileChatReferenceRange = FileChatReferenceRange(
    start = this.start.toFileChatReferencePosition(),
    end = this.end.toFileChatReferencePosition(),
)

/**
 * Converts a PersistedFileReferencePosition to a FileChatReferencePosition
 */
fun PersistedFileReferencePosition.toFileChatReferencePosition(): FileChatReferencePosition =
    FileChatReferencePosition(
        line = this.line,
        character = this.character,
    )

/**
 * Converts a PersistedWebSearchReference to a WebSearchChatReference
 */
fun PersistedWebSearchReference.toWebSearchChatReference(): WebSearchChatReference =
    WebSearchChatReference(url = this.url)

/**
 * Converts a set of PersistedMessageAnnotation to a list of ChatAnnotation objects
 */
fun Set<PersistedMessageAnnotation>.toChatAnnotations(): MutableList<ChatAnnotation> = map {
    // The list follows the set's iteration order, and it is mutable so the message can gain
    // annotations after loading.
    it.toChatAnnotation()
}
    .toMutableList()

/**
 * Converts a set of PersistedNotification to a list of ChatNotification objects
 */
fun Set<PersistedNotification>.toChatNotifications(): MutableList<ChatNotification> = map {
    // The result is mutable for the same reason as the annotations list, and its order is the
    // set's iteration order.
    it.toChatNotification()
}
    .toMutableList()

/**
 * Converts a PersistedMessageAnnotation to a ChatAnnotation
 */
fun PersistedMessageAnnotation.toChatAnnotation(): ChatAnnotation = ChatAnnotation(
    type = this.type,
    id = this.id,
    startOffset = this.startOffset,
    stopOffset = this.stopOffset,
    details = this.details?.toChatAnnotationDetails(),
    citations = this.citations?.toChatAnnotationCitations(),
)

/**
 * This rebuilds a notification from the two fields that were stored.
 */
fun PersistedNotification.toChatNotification(): ChatNotification =
    ChatNotification(
        severity = severity,
        message = message,
    )

/**
 * Converts a PersistedMessageAnnotationDetails to a ChatAnnotationDetails
 */
fun PersistedMessageAnnotationDetails.toChatAnnotationDetails(): ChatAnnotationDetails = ChatAnnotationDetails(
    type = this.type,
    description = this.description,
    uiType = this.uiType,
    uiDescription = this.uiDescription,
)

/**
 * Converts a PersistedMessageAnnotationCitations to a ChatAnnotationCitations
 */
fun PersistedMessageAnnotationCitations.toChatAnnotationCitations(): ChatAnnotationCitations = ChatAnnotationCitations(
    ipType = this.ipType,
    url = this.url,
    license = this.license,
    snippet = this.snippet,
)

/**
 * Converts a PersistedAgent to a RemoteAgent
 */
fun PersistedAgent.toRemoteAgent(): RemoteAgent = RemoteAgent(
    slug = this.slug,
    name = this.name,
    description = this.description,
    avatarUrl = this.avatarUrl,
)

/**
 * Converts a PersistedConfirmationRequest to a ConfirmationRequest
 */
@Suppress("UNCHECKED_CAST")
fun PersistedConfirmationRequest.toConfirmationRequest(): ConfirmationRequest = ConfirmationRequest(
    agentSlug = this.agentSlug,
    type = this.type,
    title = this.title,
    message = this.message,
    confirmation = Gson().fromJson(this.confirmation, Map::class.java) as Map<String, Any>,
)

/**
 * Converts a PersistedConfirmationResponse to a ConfirmationResponse
 */
@Suppress("UNCHECKED_CAST")
fun PersistedConfirmationResponse.toConfirmationResponse(): ConfirmationResponse = ConfirmationResponse(
    agentSlug = this.agentSlug,
    state = this.state,
    confirmation = Gson().fromJson(this.confirmation, Map::class.java) as Map<String, Any>,
)
