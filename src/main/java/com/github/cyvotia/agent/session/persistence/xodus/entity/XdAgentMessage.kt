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

/**
 * Every xdRequired property must be set before the transaction commits, or dnq rejects the flush;
 * new messages need user, type, status, both content strings and createdAt.
 */
class XdAgentMessage(entity: Entity) : XdEntity(entity) {
    companion object : XdMultiStoreEntityType<XdAgentMessage>()

    var user by xdRequiredStringProp()
    var type by xdRequiredStringProp()
    var status by xdRequiredStringProp()
    var stringContent by xdRequiredStringProp()
    var contents by xdRequiredStringProp()
    /**
     * CASCADE acts when this message is deleted: the linked agent, confirmation records,
     * notifications and model information are deleted with it, so never link records that other
     * entities still use.
     */
    var agent by xdLink0_1(XdAgent, onDelete = OnDeletePolicy.CASCADE)
    var confirmationRequest by xdLink0_1(XdConfirmationRequest, onDelete = OnDeletePolicy.CASCADE)
    var confirmationResponse by xdLink0_1(XdConfirmationResponse, onDelete = OnDeletePolicy.CASCADE)
    val notifications: XdMutableQuery<XdNotification> by xdLink0_N(XdNotification, onDelete = OnDeletePolicy.CASCADE)
    var modelType by xdStringProp() // 模型类型
    var model by xdStringProp() // 模型名称
    var modelProviderName by xdStringProp() // 模型提供商名称
    var modelInformation by xdLink0_1(XdModelInformation, onDelete = OnDeletePolicy.CASCADE) // 具体的模型信息
    var chatMode by xdStringProp() // 聊天模式
    var createdAt by xdRequiredLongProp() // 创建时间
    var deletedAt by xdNullableLongProp() // 删除时间
}
