/*
 * Converts agents between PersistedAgent and the all-nullable NtAgent form.
 */
@file:JvmName("NtAgentKt")

package com.github.cyvotia.chat.session.persistence.nitrite.entity

import com.github.cyvotia.chat.session.persistence.PersistedAgent

fun PersistedAgent.toNtAgent(): NtAgent = NtAgent(
    slug = slug,
    name = name,
    description = description,
    avatarUrl = avatarUrl,
)

/**
 * Yields null when slug, name or description is null, while avatarUrl passes through even when it
 * is null.
 */
fun NtAgent.toPersistedAgent(): PersistedAgent? {
    val slug = slug ?: return null
    val name = name ?: return null
    val description = description ?: return null
    return PersistedAgent(
        slug = slug,
        name = name,
        description = description,
        avatarUrl = avatarUrl,
    )
}
