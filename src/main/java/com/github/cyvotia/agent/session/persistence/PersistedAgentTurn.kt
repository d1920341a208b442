/*
 * Describes one stored request and response exchange of a session, where deletedAt and rating are
 * the only mutable members, so a turn can be soft-deleted or rated in place.
 */
package com.github.cyvotia.agent.session.persistence

import kotlinx.datetime.Instant

interface PersistedAgentTurn {
    val id: String?
    val sessionId: String

    /**
     * 创建时间
     */
    val createdAt: Instant

    /**
     * 删除时间
     */
    var deletedAt: Instant?

    /**
     * 请求消息
     */
    val request: PersistedAgentMessage

    /**
     * 响应消息
     */
    val response: PersistedAgentMessage?

    /**
     * 评分
     */
    var rating: Int
}
