/*
 * Stores an agent message as a Xodus DNQ entity and converts it to and from PersistedAgentMessage.
 * On write, enums become their names, blank text becomes a placeholder, the contents Graph becomes
 * a string without its transient nodes, linked objects become child entities, and instants become
 * epoch milliseconds. On read, each step is reversed: names go through fromString, the placeholder
 * becomes "", the string goes back through Graph.deserialize, and milliseconds become Instants.
 * Transient contents are dropped on write, so they are absent after a round trip.
 */
package com.github.cyvotia.agent.session.persistence.xodus.entity

import com.github.cyvotia.chat.session.persistence.xodus.XdMultiStoreEntityType
import com.github.cyvotia.chat.session.persistence.xodus.entity.XdAgent
import com.github.cyvotia.chat.session.persistence.xodus.entity.XdConfirmationRequest
import com.github.cyvotia.chat.session.persistence.xodus.entity.XdConfirmationResponse
import com.github.cyvotia.chat.session.persistence.xodus.entity.XdModelInformation
import com.github.cyvotia.chat.session.persistence.xodus.entity.XdNotification
import jetbrains.exodus.entitystore.Entity
import kotlinx.dnq.XdEntity
import kotlinx.dnq.link.OnDeletePolicy
import kotlinx.dnq.query.XdMutableQuery
import kotlinx.dnq.xdLink0_1
import kotlinx.dnq.xdLink0_N
import kotlinx.dnq.xdNullableLongProp
import kotlinx.dnq.xdRequiredLongProp
import kotlinx.dnq.xdRequiredStringProp
import kotlinx.dnq.xdStringProp
import com.github.cyvotia.agent.message.serialize.MessageContentSerializer
import com.github.cyvotia.agent.session.persistence.PersistedAgentMessage
import com.github.cyvotia.agent.session.persistence.PersistedAgentMessageStatus
import com.github.cyvotia.agent.session.persistence.PersistedAgentMessageType
import com.github.cyvotia.agent.util.Graph
import com.github.cyvotia.chat.session.persistence.xodus.toModelInformation
import com.github.cyvotia.chat.session.persistence.xodus.toPersistedAgent
import com.github.cyvotia.chat.session.persistence.xodus.toPersistedConfirmationRequest
import com.github.cyvotia.chat.session.persistence.xodus.toPersistedConfirmationResponse
import com.github.cyvotia.chat.session.persistence.xodus.toPersistedNotification
import com.github.cyvotia.chat.session.persistence.xodus.toXdAgent
import com.github.cyvotia.chat.session.persistence.xodus.toXdConfirmationRequest
import com.github.cyvotia.chat.session.persistence.xodus.toXdConfirmationResponse
import com.github.cyvotia.chat.session.persistence.xodus.toXdModelInformation
import com.github.cyvotia.chat.session.persistence.xodus.toXdNotification
import kotlinx.datetime.Instant
import kotlinx.dnq.query.addAll
import kotlinx.dnq.query.toSet

/**
 * Each link uses CASCADE, so deleting a message also deletes its linked agent, confirmation
 * request and response, notifications and model information.
 */
class XdAgentMessage(entity: Entity) : XdEntity(entity) {
    companion object : XdMultiStoreEntityType<XdAgentMessage>()

    var user by xdRequiredStringProp()
    var type by xdRequiredStringProp()
    var status by xdRequiredStringProp()
    /**
     * Required, so the writer puts the placeholder here for blank text rather than storing it
     * as-is.
     */
    var stringContent by xdRequiredStringProp()
    /**
     * Holds the text produced by Graph.serialize, which is parsed again with
     * MessageContentSerializer on read.
     */
    var contents by xdRequiredStringProp()
    var agent by xdLink0_1(XdAgent, onDelete = OnDeletePolicy.CASCADE)
    var confirmationRequest by xdLink0_1(XdConfirmationRequest, onDelete = OnDeletePolicy.CASCADE)
    var confirmationResponse by xdLink0_1(XdConfirmationResponse, onDelete = OnDeletePolicy.CASCADE)
    /**
     * Read-only property; the writer fills it with addAll on the new entity, and the reader copies
     * it to a set before mapping.
     */
    val notifications: XdMutableQuery<XdNotification> by xdLink0_N(XdNotification, onDelete = OnDeletePolicy.CASCADE)
    var modelType by xdStringProp() // 模型类型
    var model by xdStringProp() // 模型名称
    var modelProviderName by xdStringProp() // 模型提供商名称
    var modelInformation by xdLink0_1(XdModelInformation, onDelete = OnDeletePolicy.CASCADE) // 具体的模型信息
    var chatMode by xdStringProp() // 聊天模式
    /**
     * Epoch milliseconds, so any precision finer than a millisecond in the source Instant is lost.
     */
    var createdAt by xdRequiredLongProp() // 创建时间
    /**
     * Null when the source message has no deletedAt; otherwise epoch milliseconds like createdAt.
     */
    var deletedAt by xdNullableLongProp() // 删除时间
}

/**
 * The reader compares stored text to this exact value, so both conversions must keep using the
 * same constant.
 */
private const val EMPTY_PLACEHOLDER = "<empty>"

/**
 * Convert PersistedAgentMessage to XdAgentMessage entity
 */
fun PersistedAgentMessage.toXdAgentMessage(): XdAgentMessage = XdAgentMessage.new {
    user = this@toXdAgentMessage.user
    // Stored as the enum's name so that PersistedAgentMessageType.fromString can map it back when
    // reading.
    type = this@toXdAgentMessage.type.name // Use custom enum name
    // Same pattern as type: the name written here is parsed with
    // PersistedAgentMessageStatus.fromString on read.
    status = this@toXdAgentMessage.status.name // Use custom enum name
    // Blank content is stored as a placeholder
    stringContent = this@toXdAgentMessage.stringContent.ifBlank { EMPTY_PLACEHOLDER }

    // Serialize contents Graph to string using custom serializer
    // Transient contents are not persisted
    contents = this@toXdAgentMessage.contents.serialize(
        shouldSerialize = { !it.isTransient() },
        valueSerializer = { MessageContentSerializer.serialize(it) },
    )

    // Convert embedded entities
    agent = this@toXdAgentMessage.agent?.toXdAgent()
    // Each non-null embedded object is turned into a new linked entity by its converter; a null
    // leaves the link empty.
    confirmationRequest = this@toXdAgentMessage.confirmationRequest?.toXdConfirmationRequest()
    confirmationResponse = this@toXdAgentMessage.confirmationResponse?.toXdConfirmationResponse()

    // Convert notifications
    this.notifications.addAll(this@toXdAgentMessage.notifications.map { it.toXdNotification() })

    // Model provider fields
    modelType = this@toXdAgentMessage.modelType
    // The model fields are optional strings and are copied unchanged, including nulls.
    model = this@toXdAgentMessage.model
    modelProviderName = this@toXdAgentMessage.modelProviderName
    // Converted into its own linked entity, which is deleted along with this message through
    // CASCADE.
    modelInformation = this@toXdAgentMessage.modelInformation?.toXdModelInformation()

    // Chat mode field
    chatMode = this@toXdAgentMessage.chatMode

    // Timestamp fields
    createdAt = this@toXdAgentMessage.createdAt.toEpochMilliseconds()
    // For example, 1.5 seconds after the epoch is stored as 1500, and
    // Instant.fromEpochMilliseconds(1500) gives it back on read.
    deletedAt = this@toXdAgentMessage.deletedAt?.toEpochMilliseconds()
}

/**
 * Convert XdAgentMessage entity to PersistedAgentMessage
 */
fun XdAgentMessage.toPersistedAgentMessage(): PersistedAgentMessage = PersistedAgentMessage(
    user = user,
    type = PersistedAgentMessageType.fromString(this.type), // Use custom enum
    status = PersistedAgentMessageStatus.fromString(this.status), // Use custom enum
    // Restore empty string if placeholder was used
    stringContent = if (this.stringContent == EMPTY_PLACEHOLDER) "" else this.stringContent,

    // Deserialize contents Graph using custom deserializer
    contents = Graph.deserialize(this.contents) { MessageContentSerializer.deserialize(it) },

    // Convert embedded entities
    agent = this.agent?.toPersistedAgent(),
    confirmationRequest = this.confirmationRequest?.toPersistedConfirmationRequest(),
    confirmationResponse = this.confirmationResponse?.toPersistedConfirmationResponse(),

    // Convert notifications
    notifications = this.notifications.toSet().map { it.toPersistedNotification() }.toSet(),

    // Model provider fields
    modelType = this.modelType,
    model = this.model,
    modelProviderName = this.modelProviderName,
    modelInformation = this.modelInformation?.toModelInformation(),

    // Chat mode field
    chatMode = this.chatMode,

    // Timestamp fields
    createdAt = Instant.fromEpochMilliseconds(this.createdAt),
    deletedAt = this.deletedAt?.let { Instant.fromEpochMilliseconds(it) },
)
