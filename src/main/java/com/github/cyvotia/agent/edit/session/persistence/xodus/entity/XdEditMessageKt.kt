/*
 * Converts edit messages between their persisted model form and the XdEditMessage entity. Writing
 * turns each field into a string, and reading parses those strings back, with fallbacks where a
 * stored value cannot be parsed.
 */
package com.github.cyvotia.agent.edit.session.persistence.xodus.entity

import com.github.cyvotia.agent.edit.session.persistence.PersistedEditMessage
import com.github.cyvotia.agent.edit.session.persistence.PersistedEditMessageStatus
import com.github.cyvotia.agent.edit.session.persistence.deserializeToPersistedEditMessageContents
import com.github.cyvotia.agent.edit.session.persistence.deserializeToPersistedEditMessageStatus
import com.github.cyvotia.agent.edit.session.persistence.deserializeToPersistedEditModelInformation
import com.github.cyvotia.agent.edit.session.persistence.deserializeToPersistedEditReferences
import com.github.cyvotia.agent.edit.session.persistence.serialize
import com.github.cyvotia.chat.session.persistence.PersistedMessageType

fun PersistedEditMessage.toXdEditMessage(): XdEditMessage {
  // Inside the new block the receiver is the entity, so this alias lets the right-hand sides read
  // the source message instead of the entity's own properties.
  val message = this
  // Creating an entity requires an open store transaction.
  return XdEditMessage.new {
    user = message.user
    type = message.type.str
    status = message.status.serialize()
    content = message.content.serialize()
    workingSet = message.workingSet.serialize()
    modelInformation = message.modelInformation.serialize()
  }
}

fun XdEditMessage.toPersistedEditMessage(defaultType: PersistedMessageType): PersistedEditMessage {
  // An unrecognised stored type becomes the caller's defaultType and an unparsable status becomes
  // Ok, so such rows still load.
  return PersistedEditMessage(
    user = user,
    type = PersistedMessageType.fromString(type) ?: defaultType,
    status = status.deserializeToPersistedEditMessageStatus() ?: PersistedEditMessageStatus.Ok,
    content = content.deserializeToPersistedEditMessageContents(),
    workingSet = workingSet.deserializeToPersistedEditReferences(),
    modelInformation = modelInformation.deserializeToPersistedEditModelInformation()
  )
}
