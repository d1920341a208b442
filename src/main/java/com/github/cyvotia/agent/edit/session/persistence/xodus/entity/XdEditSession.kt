/*
 * Defines the persistent edit session entity: identity, naming, project and user, three
 * timestamps, optional input text, and links to one client and to any number of turns and
 * working-set items.
 */
package com.github.cyvotia.agent.edit.session.persistence.xodus.entity

import com.github.cyvotia.chat.session.persistence.xodus.XdMultiStoreEntityType
import com.github.cyvotia.chat.session.persistence.xodus.entity.XdClient

import jetbrains.exodus.entitystore.Entity

import kotlinx.dnq.XdEntity
import kotlinx.dnq.xdLink0_N
import kotlinx.dnq.xdLink1
import kotlinx.dnq.xdRequiredLongProp
import kotlinx.dnq.xdRequiredStringProp
import kotlinx.dnq.xdStringProp
import kotlinx.dnq.link.OnDeletePolicy

class XdEditSession(entity: Entity) : XdEntity(entity) {
  companion object : XdMultiStoreEntityType<XdEditSession>()

  /**
   * Must be unique across sessions, and whitespace is trimmed on assignment, so ids that differ
   * only by surrounding spaces collide.
   */
  var id by xdRequiredStringProp(unique = true, trimmed = true)
  var name by xdRequiredStringProp(unique = false)
  var nameSource by xdRequiredStringProp(unique = false)
  var projectName by xdRequiredStringProp(unique = false)
  var user by xdRequiredStringProp(unique = false)
  var createdAt by xdRequiredLongProp()
  var activeAt by xdRequiredLongProp()
  var modifiedAt by xdRequiredLongProp()
  /**
   * A commit needs exactly one linked client.
   */
  var client by xdLink1(XdClient, onDelete = OnDeletePolicy.CASCADE)
  var input by xdStringProp(trimmed = true)
  /**
   * With cascade deletion, deleting the session also deletes its turns and working-set items.
   */
  val turns by xdLink0_N(XdEditTurn, onDelete = OnDeletePolicy.CASCADE)
  val workingSetItem by xdLink0_N(XdWorkingSetItem, onDelete = OnDeletePolicy.CASCADE)
}
