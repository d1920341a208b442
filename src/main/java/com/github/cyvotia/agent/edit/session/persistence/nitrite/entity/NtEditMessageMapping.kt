/*
 * Maps edit messages to and from the flat storage record. On the way out it serializes status,
 * content, working set and model information to strings, and on the way in it parses them back.
 * Java callers reach these functions through the class NtEditMessageKt.
 */
@file:JvmName("NtEditMessageKt")

package com.github.cyvotia.agent.edit.session.persistence.nitrite.entity

import com.github.cyvotia.agent.edit.session.persistence.PersistedEditMessage
import com.github.cyvotia.agent.edit.session.persistence.PersistedEditMessageStatus
import com.github.cyvotia.agent.edit.session.persistence.deserializeToPersistedEditMessageContents
import com.github.cyvotia.agent.edit.session.persistence.deserializeToPersistedEditMessageStatus
import com.github.cyvotia.agent.edit.session.persistence.deserializeToPersistedEditModelInformation
import com.github.cyvotia.agent.edit.session.persistence.deserializeToPersistedEditReferences
import com.github.cyvotia.agent.edit.session.persistence.serialize
import com.github.cyvotia.chat.session.persistence.PersistedMessageType

fun PersistedEditMessage.toNtEditMessage(): NtEditMessage {
    return NtEditMessage(
        user = this.user,
        type = this.type.str,
        status = this.status.serialize(),
        content = this.content.serialize(),
        workingSet = this.workingSet.serialize(),
        modelInformation = this.modelInformation.serialize(),
    )
}

/**
 * Returns null when user, content or working set is missing or deserializes to null. A missing
 * type falls back to defaultType and a missing status to Ok, while model information stays null
 * when absent.
 */
fun NtEditMessage.toPersistedEditMessage(defaultType: PersistedMessageType): PersistedEditMessage? {
    val user = this.user ?: return null
    val type = this.type?.let { PersistedMessageType.fromString(it) } ?: defaultType
    val status = this.status?.let { it.deserializeToPersistedEditMessageStatus() } ?: PersistedEditMessageStatus.Ok
    val content = this.content?.deserializeToPersistedEditMessageContents() ?: return null
    val workingSet = this.workingSet?.deserializeToPersistedEditReferences() ?: return null
    val modelInformation = this.modelInformation?.deserializeToPersistedEditModelInformation()
    return PersistedEditMessage(user, type, status, content, workingSet, modelInformation)
}
