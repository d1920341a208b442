/*
 * Nitrite repository entity for a chat session, keyed by its id. All fields are nullable, and the
 * class is open so NtChatSessionWithTurn can add turns.
 */
package com.github.cyvotia.chat.session.persistence.nitrite.entity

import org.dizitart.no2.repository.annotations.Entity
import org.dizitart.no2.repository.annotations.Id

@Entity
open class NtChatSession(
    @Id var id: String?,
    var name: NtChatSessionName?,
    var projectName: String?,
    var user: String?,
    var createdAt: Long?,
    var activeAt: Long?,
    var modifiedAt: Long?,
    var client: NtClient?,
    var input: String? = null
)
