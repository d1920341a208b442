/*
 * Nitrite entity for one working-set file in a session, where the unique index on sessionId and
 * file allows each file only once per session.
 */
package com.github.cyvotia.agent.edit.session.persistence.nitrite.entity

import org.dizitart.no2.repository.annotations.Entity
import org.dizitart.no2.repository.annotations.Id
import org.dizitart.no2.repository.annotations.Index

@Entity
@Index(fields = ["sessionId", "file"], type = "Unique")
data class NtWorkingSetItem(
    @Id var id: String? = null,
    var sessionId: String? = null,
    var file: String? = null,
    var state: String? = null,
    var createdAt: Long? = null,
)
