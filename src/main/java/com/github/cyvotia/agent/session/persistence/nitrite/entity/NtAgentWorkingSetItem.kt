/*
 * Nitrite entity for one file tracked in a session's working set; the unique index permits at most
 * one row per session and file URL pair.
 */
package com.github.cyvotia.agent.session.persistence.nitrite.entity

import org.dizitart.no2.repository.annotations.Entity
import org.dizitart.no2.repository.annotations.Id
import org.dizitart.no2.repository.annotations.Index

@Entity
@Index(fields = ["sessionId", "fileUrl"], type = "Unique")
data class NtAgentWorkingSetItem(
    @Id
    var id: String? = null,
    var sessionId: String? = null,
    var fileUrl: String? = null,
    var originalContent: String? = null,
    var state: String? = null,
    val createdAt: Long? = null,
)
