/*
 * Mutable agent record in which every property is nullable and defaults to null.
 */
package com.github.cyvotia.chat.session.persistence.nitrite.entity

data class NtAgent(
    var slug: String? = null,
    var name: String? = null,
    var description: String? = null,
    var avatarUrl: String? = null,
)
