/*
 * Session entity extended with its turns, the shape that toNtChatSession produces. Turns default
 * to an empty list when none are given.
 */
package com.github.cyvotia.chat.session.persistence.nitrite.entity

class NtChatSessionWithTurn(
    id: String?,
    name: NtChatSessionName?,
    projectName: String?,
    user: String?,
    createdAt: Long?,
    activeAt: Long?,
    modifiedAt: Long?,
    client: NtClient?,
    input: String? = null,
    var turns: List<NtTurn> = listOf()
) : NtChatSession(id, name, projectName, user, createdAt, activeAt, modifiedAt, client, input)
